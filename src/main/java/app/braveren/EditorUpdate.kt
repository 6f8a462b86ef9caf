/*
 * Stores each editor it receives into the shared editor state through setEditor.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class EditorUpdate(private val editor: MutableState<Editor?>) : (Editor) -> Unit { override fun invoke(it: Editor) = setEditor(editor, it) }
