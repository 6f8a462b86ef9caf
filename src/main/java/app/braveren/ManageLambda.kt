/*
 * Row-scoped label content showing an ellipsis glyph followed by "manage".
 */
package app.braveren

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ManageLambda: @Composable RowScope.() -> Unit = {
  Text("⋯ 管理")
}
