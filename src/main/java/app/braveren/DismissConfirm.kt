/*
 * Closes the outside confirmation by setting its state to null, without running any action.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class DismissConfirm(private val outsideConfirm: MutableState<Pair<String, () -> Unit>?>) : () -> Unit { override fun invoke() = setOutsideConfirm(outsideConfirm, null) }
