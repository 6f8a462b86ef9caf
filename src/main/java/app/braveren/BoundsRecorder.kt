/*
 * Layout callback that records an occurrence's bounds, in root coordinates, into a shared map
 * under one key.
 */
package app.braveren

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

private class BoundsRecorder(
    private val hits: MutableMap<String, DragHit>,
    private val hitKey: String,
    private val e: Occurrence,
) : ((LayoutCoordinates) -> Unit) {
    override fun invoke(it: LayoutCoordinates) {
        // Each layout pass replaces the previous entry.
        hits[hitKey] = DragHit(e.raw, it.boundsInRoot(), false)
    }
}
