/*
 * Renders a tab's text and adds a count of open requests on the second tab.
 */
package app.braveren

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.json.JSONObject

internal class TabLabel(private val label: String, private val index: Int, private val state: State<JSONObject?>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Only index 1 counts requests with status pending, suggested or rescheduling; a missing
        // status reads as an empty string and is skipped, and a zero count adds nothing, so
        // "Inbox" with 3 such requests shows "Inbox · 3".
        val n = if (index == 1) items(scheduleState(state), "requests")
            .count { it.optString("status") in listOf("pending", "suggested", "rescheduling") }
            .takeIf { it > 0 }?.let { " · $it" }.orEmpty() else ""
        Text("$label$n")
    }
}
