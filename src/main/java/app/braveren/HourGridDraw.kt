/*
 * Draws one day column of the hour grid: a left border, a right border on the last day, and a
 * horizontal line every half hour from hour from through hour to.
 */
package app.braveren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class HourGridDraw(
    private val day: Int,
    private val days: List<Int>,
    private val from: Int,
    private val to: Int,
    private val hourPx: Float,
    private val timeScale: Int,
) : ((DrawScope) -> Unit) {
    override fun invoke(canvas: DrawScope) {
        canvas.drawLine(
            ink.copy(.12f), Offset(0f, 0f), Offset(0f, canvas.size.height),
            strokeWidth = canvas.run { .5.dp.toPx() },
        )
        // Every column draws its own left edge, so only the final column closes the grid on the
        // right.
        if (day == days.last()) {
            canvas.drawLine(
                ink.copy(.12f), Offset(canvas.size.width, 0f),
                Offset(canvas.size.width, canvas.size.height),
                strokeWidth = canvas.run { .5.dp.toPx() },
            )
        }
        // The range is inclusive, so from=8 and to=10 give m=480, 510, …, 600, which is five
        // lines.
        for (m in from * 60..to * 60 step 30) {
            // With from=8 and hourPx=60, m=510 gives y=30/60*60=30.
            val y = (m - from * 60) / 60f * hourPx
            // The first match wins: noon is darkest, then every timeScale hours counted from the
            // top, then full hours, and half hours are faintest.
            val color = when {
                m == 12 * 60 -> ink.copy(.40f)
                (m - from * 60) % (timeScale * 60) == 0 -> ink.copy(.20f)
                m % 60 == 0 -> ink.copy(.12f)
                else -> ink.copy(.055f)
            }
            canvas.drawLine(
                color, Offset(0f, y), Offset(canvas.size.width, y),
                strokeWidth = canvas.run { if (m == 12 * 60) 1.dp.toPx() else .5.dp.toPx() },
            )
        }
    }
}
