/*
 * Click handler that opens an event's details, but only while no active hit is set.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

private class DetailClickAction(
    private val onDetail: (JSONObject) -> Unit,
    private val e: Occurrence,
    private val active: MutableState<DragHit?>,
    private val currentPulse: State<(Boolean) -> Unit>,
) : (() -> Unit) {
    override fun invoke() {
        // The pulse callback is read at click time, so the latest one gets false before onDetail
        // receives the raw JSON.
        if (active.value == null) {
            currentPulse.value(false); onDetail(e.raw)
        }
    }
}
