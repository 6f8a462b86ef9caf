/*
 * A left-arrow icon slot whose content description, "back to requests", is what screen readers
 * announce.
 */
package app.braveren

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val BackIconLambda: @Composable () -> Unit = {
  Icon(Icons.Filled.KeyboardArrowLeft, "返回申请")
}
