/*
 * Row-scoped text showing the app's ICP filing (备案) registration label.
 */
package app.braveren

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val BeianLambda: @Composable RowScope.() -> Unit = {
  Text("APP备案：湘ICP备0000000000号-1A")
}
