/*
 * Lays out a calendar event's title and time range in whatever space its parent gives it,
 * measuring text in pixels to decide what fits. The time range is measured both as one line and as
 * two stacked lines, and the first that fits the padded box is used; a fixed placeholder label is
 * shown when neither fits. The title is drawn above the time only when both heights together fit.
 */
package app.braveren

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CalendarEventLabel(title: String, start: String, end: String) {
    // Remembered so the same measurer is reused across recompositions.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val timeStyle = TextStyle(color = ink, fontSize = 10.sp, lineHeight = 12.sp)
    val titleStyle = TextStyle(
        color = ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 14.sp
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 1.dp)) {
        // BoxWithConstraints applies padding before measuring maxWidth/maxHeight.
        val availableWidth = with(density) { maxWidth.toPx() }
        val availableHeight = with(density) { maxHeight.toPx() }
        val combined = "$start–$end"
        val combinedMeasured = textMeasurer.measure(combined, style = timeStyle)
        val stacked = "$start\n$end"
        val stackedMeasured = textMeasurer.measure(stacked, style = timeStyle)
        // Prefer the single-line range, fall back to stacked lines, or nothing if neither fits.
        val timeText = when {
            // Comparisons are inclusive, so text exactly as wide as the box still counts as
            // fitting.
            combinedMeasured.size.width <= availableWidth && combinedMeasured.size.height <= availableHeight -> {
                combined
            }
            // Stacked lines need roughly twice the height but only the wider endpoint's width.
            stackedMeasured.size.width <= availableWidth && stackedMeasured.size.height <= availableHeight -> {
                "$start\n$end"
            }
            else -> null
        }
        if (timeText == null) {
            Text("↔ 时间", maxLines = 1, overflow = TextOverflow.Clip, style = timeStyle)
        } else {
            // Uses the height of whichever layout was chosen, so the title check below matches
            // what is drawn.
            val timeHeight = if (timeText == combined) {
                combinedMeasured.size.height
            } else {
                stackedMeasured.size.height
            }
            val titleHeight = textMeasurer.measure(title, style = titleStyle).size.height
            Column {
                // The title is dropped rather than the time; with 30 px available, a 12 px time
                // and a 20 px title, only the time shows.
                if (availableHeight >= timeHeight + titleHeight) {
                    Text(
                        title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = titleStyle
                    )
                }
                // Wrapping is off so the drawn layout keeps the measured width and height.
                Text(timeText, softWrap = false, style = timeStyle)
            }
        }
    }
}
