/*
 * Logs in with an invite code. It points the repository at the entered base, exchanges the trimmed
 * code at /auth/invite for a token, and then clears the code, marks the user logged in and
 * refreshes.
 */
package app.braveren

import android.content.Context
import androidx.compose.runtime.MutableState

internal class InviteLogin(
    private val repo: Repository,
    private val base: MutableState<String>,
    private val inviteCode: MutableState<String>,
    private val logged: MutableState<Boolean>,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.setBase(readBase(base))
        val invite = repo.call("/auth/invite", "POST", json("code" to readInviteCode(inviteCode).trim()))
        // getString throws when token is missing, so no later step runs.
        repo.setToken(invite.getString("token"))
        writeInviteCode(inviteCode, "")
        writeLogged(logged, true)
        refresh(repo, context)
    }
}
