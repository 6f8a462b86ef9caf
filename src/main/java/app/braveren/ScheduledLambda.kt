/*
 * Row-scoped label reading "schedule arranged · view in calendar", separated by a middle dot.
 */
package app.braveren

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ScheduledLambda: @Composable RowScope.() -> Unit = {
  Text("日程已安排 · 在日历查看")
}
