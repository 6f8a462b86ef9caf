package app.braveren

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import schedule.ScheduleServer

/** Test helpers: the stubs/ server, a fresh signed-in account, and waiting for texts. */
object Stand {
    const val INVITE = "invite-2026"
    val server: ScheduleServer by lazy { ScheduleServer.trustThisServer(); ScheduleServer.start(INVITE) }
    private var phones = 0

    fun repo() = Repository(ApplicationProvider.getApplicationContext<Context>())

    /** Signs a new phone account in through the server, stores base and token, as the sign-in screen does. */
    fun account(): Repository = repo().apply {
        setBase(server.base())
        val phone = "1380000%04d".format(++phones)
        val code = send("/auth/code", "POST", json("phone" to phone)).getString("developmentCode")
        setToken(send("/auth/verify", "POST", json("phone" to phone, "code" to code)).getString("token"))
    }

    fun Repository.send(path: String, method: String, body: JSONObject? = null): JSONObject =
        runBlocking { call(path, method, body) }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun ComposeTestRule.waitText(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection {
        waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodesWithText(text, substring)
    }

    fun ComposeTestRule.waitLabel(label: String): SemanticsNodeInteractionCollection {
        waitUntil(15_000) { onAllNodesWithContentDescription(label, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodesWithContentDescription(label, substring = true)
    }
}
