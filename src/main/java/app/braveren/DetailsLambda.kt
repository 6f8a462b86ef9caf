/*
 * Row-scoped slot content showing the label "details / handle".
 */
package app.braveren

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val DetailsLambda: @Composable RowScope.() -> Unit = {
  Text("详情 / 处理")
}
