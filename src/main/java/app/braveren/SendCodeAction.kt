/*
 * Requests a login code for the entered phone number. Inside task it sets the repository base,
 * posts the phone number to /auth/code, and stores any developmentCode the server returns.
 */
package app.braveren

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendCodeAction(
    private val repo: Repository,
    private val base: MutableState<String>,
    private val phone: MutableState<String>,
    private val devCode: MutableState<String>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val logged: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        task(scope, busy, error, repo, logged) {
            repo.setBase(readBase(base))
            val response = repo.call("/auth/code", "POST", json("phone" to readPhone(phone)))
            // optString gives a default instead of throwing when the field is absent.
            writeDevCode(devCode, response.optString("developmentCode"))
            // A blank devCode selects the code-sent notice. Any other value selects the
            // development-code notice.
            writeMessage(message, if (readDevCode(devCode).isBlank()) "验证码已发送" else "本机开发验证码已生成")
        }
    }
}
