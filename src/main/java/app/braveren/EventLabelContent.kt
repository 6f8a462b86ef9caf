/*
 * Composable content that renders an event label from its title and its local start and end times.
 */
package app.braveren

import androidx.compose.runtime.Composable

internal class EventLabelContent(
    private val e: Occurrence,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // takeLast(5) keeps only the last five characters of local()'s result for each bound.
        CalendarEventLabel(
            title = e.raw.getString("title"),
            start = local(e.start.toString()).takeLast(5),
            end = local(e.end.toString()).takeLast(5),
        )
    }
}
