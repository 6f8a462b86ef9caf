/*
 * Effect body for DisposableEffect that does nothing on start and returns a disposable that
 * removes the hit key when the effect is disposed.
 */
package app.braveren

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class HitDisposableEffect(
    private val hits: MutableMap<String, DragHit>,
    private val hitKey: String,
) : ((DisposableEffectScope) -> DisposableEffectResult) {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return HitRemoveDisposable(hits, hitKey)
    }
}
