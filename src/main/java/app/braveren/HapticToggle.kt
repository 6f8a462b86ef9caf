/*
 * Applies a haptic on/off choice to the in-memory state first, then saves it under the "haptic"
 * preference key.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class HapticToggle(private val repo: Repository, private val haptic: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { setHaptic(haptic, enabled); repo.getPrefs().edit().putBoolean("haptic", enabled).apply() }
}
