/*
 * Completes phone login inside task. It sets the repository base, posts the phone number and code
 * to /auth/verify, and stores the returned token.
 */
package app.braveren

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VerifyAction(
    private val repo: Repository,
    private val base: MutableState<String>,
    private val phone: MutableState<String>,
    private val code: MutableState<String>,
    private val context: Context,
    private val logged: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        task(scope, busy, error, repo, logged) {
            repo.setBase(readBase(base))
            val response = repo.call("/auth/verify", "POST", json("phone" to readPhone(phone), "code" to readCode(code)))
            repo.setToken(response.getString("token"))
            // The token is stored before refresh runs. logged becomes true only after refresh
            // returns, which is the reverse of InviteLogin's order.
            refresh(repo, context)
            writeLogged(logged, true)
        }
    }
}
