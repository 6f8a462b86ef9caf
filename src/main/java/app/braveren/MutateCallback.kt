/*
 * Turns the mutate function into a callback that takes only a path, an HTTP method and a JSON
 * body. All shared screen state, such as the confirmation, editor, message, force action, proposal
 * flag, viewed event id, conflict names, busy and error, is captured once at construction and
 * passed on unchanged on every call.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MutateCallback(
    private val state: State<JSONObject?>,
    private val outsideConfirm: MutableState<Pair<String, () -> Unit>?>,
    private val repo: Repository,
    private val context: Context,
    private val logged: MutableState<Boolean>,
    private val editor: MutableState<Editor?>,
    private val message: MutableState<String?>,
    private val expanded: MutableState<Boolean>,
    private val force: MutableState<(() -> Unit)?>,
    private val proposing: MutableState<Boolean>,
    private val viewEventId: MutableState<String?>,
    private val view: View,
    private val haptic: MutableState<Boolean>,
    private val conflictNames: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (String, String, JSONObject) -> Unit {
    /**
     * The arguments must follow mutate's parameter order exactly, because several neighbours share
     * the MutableState<Boolean> or MutableState<String?> type, so a swap would still compile.
     */
    override fun invoke(path: String, method: String, body: JSONObject) =
        mutate(
            state, outsideConfirm, repo, context, logged, editor, message, expanded, force, proposing,
            viewEventId, view, haptic, conflictNames, scope, busy, error, path, method, body
        )
}
