/*
 * Resets the shared editor state to null through setEditor when invoked.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class ClearEditor(private val editor: MutableState<Editor?>) : () -> Unit { override fun invoke() = setEditor(editor, null) }
