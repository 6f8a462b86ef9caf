/*
 * Closes the outside confirmation by nulling its state first, then runs the confirmed action.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class ConfirmAction(private val action: () -> Unit, private val outsideConfirm: MutableState<Pair<String, () -> Unit>?>) : () -> Unit { override fun invoke() { setOutsideConfirm(outsideConfirm, null); action() } }
