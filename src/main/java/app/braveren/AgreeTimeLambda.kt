/*
 * Row-scoped slot content showing the label "agree to the original time".
 */
package app.braveren

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val AgreeTimeLambda: @Composable RowScope.() -> Unit = {
  Text("同意原时间")
}
