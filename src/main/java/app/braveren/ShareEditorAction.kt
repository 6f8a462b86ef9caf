package app.braveren

import androidx.compose.runtime.MutableState

private class ShareEditorAction(
    private val editor: MutableState<Editor>
) : () -> Unit {
    /**
     * Opens the share editor with no link, unlike ShareLinkEditorAction.
     */
    override fun invoke() {
        writeEditor(editor, Editor("share"))
    }
}
