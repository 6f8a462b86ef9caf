/*
 * Disposal callback that reports not-dragging through whichever callback the state holds when its
 * effect ends.
 */
package app.braveren

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class NotifyDraggingDisposable(
    private val notifyDragging: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        notifyDragging.value(false)
    }
}
