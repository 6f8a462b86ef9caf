/*
 * Column-scoped empty-state content: a green-tinted mail icon, a "no requests received yet" line,
 * and a SmallNote suggesting sharing the link.
 */
package app.braveren

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val EmptyRequestLambda: @Composable ColumnScope.() -> Unit = {
  Icon(
      Icons.Filled.Email,
      contentDescription = null,
      tint = green,
  )
  Text("还没有收到申请")
  SmallNote("把分享链接发给朋友，等一个新安排。")
}
