/*
 * Opens a share Editor for an existing link object by storing it through setEditor.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ShareLinkEditorAction(
    private val link: JSONObject,
    private val editor: MutableState<Editor?>
) : () -> Unit {
    override fun invoke() {
        setEditor(editor, Editor("share", link))
    }
}
