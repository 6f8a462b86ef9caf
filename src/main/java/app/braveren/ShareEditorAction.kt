/*
 * Sets the editor state to a share Editor built without a link.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class ShareEditorAction(
    private val editor: MutableState<Editor?>
) : () -> Unit {
    override fun invoke() {
        setEditor(editor, Editor("share"))
    }
}
