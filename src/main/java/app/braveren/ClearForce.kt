/*
 * Resets the shared force-action state to null through setForce when invoked.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class ClearForce(private val force: MutableState<(() -> Unit)?>) : () -> Unit { override fun invoke() = setForce(force, null) }
