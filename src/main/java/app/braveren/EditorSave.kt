/*
 * Builds the event editor's save request and hands the path, HTTP method and JSON body to onSave.
 * The body starts from editorRangeBody and adds the title, repeat, repeatUntil and reminderMinutes
 * fields.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EditorSave(
    private val onSave: (String, String, JSONObject) -> Unit,
    private val id: String,
    private val reminder: MutableState<String>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val title: MutableState<String>,
    private val repeat: MutableState<String>,
    private val until: MutableState<String>
) : () -> Unit {
    /**
     * repeatUntil is null when repeat is none or until is blank. For example, repeat none with a
     * date entered still sends null.
     */
    override fun invoke() {
        // toInt throws on non-numeric reminder text, so onSave is never reached.
        val minutes = editorReminder(reminder).toInt()
        // A blank id creates a new event; a negative reminder is sent as null
        onSave(if (id.isBlank()) "/events" else "/events/$id", if (id.isBlank()) "POST" else "PUT", editorRangeBody(start, end).put("title", editorTitle(title)).put("repeat", editorRepeat(repeat)).put("repeatUntil", if (editorRepeat(repeat) == "none" || editorUntil(until).isBlank()) JSONObject.NULL else editorUntil(until)).put("reminderMinutes", if (minutes < 0) JSONObject.NULL else minutes))
    }
}
