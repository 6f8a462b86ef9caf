/*
 * A vertical-dots icon slot whose content description reads "display and reminder settings" for
 * screen readers.
 */
package app.braveren

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val MoreIconLambda: @Composable () -> Unit = {
  Icon(Icons.Filled.MoreVert, "显示与提醒设置")
}
