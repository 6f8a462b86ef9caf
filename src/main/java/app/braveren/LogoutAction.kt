/*
 * Logs out by posting an empty JSON object to /logout inside task, which is handed the shared
 * busy, error and login states. After the call, the finally block drops the stored session with
 * repo.logout, writes logged as false and closes any open editor.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LogoutAction(
    private val repo: Repository,
    private val logged: MutableState<Boolean>,
    private val editor: MutableState<Editor?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = task(scope, busy, error, repo, logged) {
        // The local session is cleared even when the server call fails.
        try { repo.call("/logout", "POST", JSONObject()); } finally { repo.logout(); writeLogged(logged, false); setEditor(editor, null) }
    }
}
