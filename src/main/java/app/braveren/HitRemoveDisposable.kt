/*
 * Disposal callback that deletes one key from the shared hit map, which undoes the entry
 * BoundsRecorder stored.
 */
package app.braveren

import androidx.compose.runtime.DisposableEffectResult

internal class HitRemoveDisposable(
    private val hits: MutableMap<String, DragHit>,
    private val hitKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        hits.remove(hitKey)
    }
}
