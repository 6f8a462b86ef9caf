/*
 * Builds the test fixture around one schedule server per JVM. account signs a new phone number in
 * through the /auth routes and stores base and token on a fresh Repository, and the Repository
 * extensions then call the API synchronously. The ComposeTestRule extensions launch MainActivity
 * and poll the semantics tree for texts and content descriptions, each giving up after 15 seconds.
 * start only waits for loaded state when a token is already stored, so account must run before it
 * for that wait; hold leaves the pointer down until release.
 */
package app.braveren

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import schedule.ScheduleServer

/** Test helpers: the stubs/ server, a fresh signed-in account, and waiting for texts. */
object Stand {
    const val INVITE = "invite-2026"
    /**
     * trustThisServer runs inside the same lazy block, once and before start, so trust is in place
     * before any request reaches base.
     */
    val server: ScheduleServer by lazy { ScheduleServer.trustThisServer(); ScheduleServer.start(INVITE) }
    private var phones = 0

    fun repo() = Repository(ApplicationProvider.getApplicationContext<Context>())

    /** Signs a new phone account in through the server, stores base and token, as the sign-in screen does. */
    fun account(): Repository = repo().apply {
        setBase(server.base())
        // Each call takes a new number, so each account is fresh: the first gives 13800000001, and
        // past 9999 %04d no longer pads, so the number grows a digit.
        val phone = "1380000%04d".format(++phones)
        // The developmentCode from this reply is the code the verify call below must send back, so
        // the two calls keep this order.
        val code = send("/auth/code", "POST", json("phone" to phone)).getString("developmentCode")
        setToken(send("/auth/verify", "POST", json("phone" to phone, "code" to code)).getString("token"))
    }

    /**
     * runBlocking holds the calling thread until the suspend call returns, so tests can use the
     * reply directly.
     */
    fun Repository.send(path: String, method: String, body: JSONObject? = null): JSONObject =
        runBlocking { call(path, method, body) }

    /** Creates an event; start and end are local hours of the day `day` days after this week's Monday. */
    fun Repository.event(title: String, day: Long, from: Int, to: Int, repeat: String = "none", until: String? = null): String =
        send("/events", "POST", json(
            "title" to title, "start" to at(monday().plusDays(day), from).toString(), "end" to at(monday().plusDays(day), to).toString(),
            "repeat" to repeat, "repeatUntil" to until, "reminderMinutes" to null, "force" to true
        )).getString("id")

    fun Repository.preferences(days: List<Int>, from: Int, to: Int) =
        send("/preferences", "PUT", json("days" to JSONArray(days), "startHour" to from, "endHour" to to))

    fun Repository.events(): List<JSONObject> = items(send("/state", "GET"), "events")

    /** Launches MainActivity and, when signed in, waits until it has loaded the state from the server. */
    fun ComposeTestRule.start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // optLong gives 0 while cached has no revision, so the wait lasts until a loaded state is
        // cached or 15 seconds pass.
        if (repo().getToken().isNotBlank()) waitUntil(15_000) { repo().cached().optLong("revision") > 0 }
    }

    fun ComposeTestRule.waitText(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection {
        // waitUntil returns nothing, so the nodes are queried again below once it has seen at
        // least one.
        waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodesWithText(text, substring)
    }

    /** Bounds of the first text node showing text, in root coordinates. */
    fun ComposeTestRule.spot(text: String): Rect {
        waitText(text)
        // The unmerged tree finds text nodes nested in merged parents, so the bounds are those of
        // the text itself.
        return onAllNodesWithText(text, useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot
    }

    /** Long-presses at from, moves steps times by step, and leaves the pointer down. */
    fun ComposeTestRule.hold(from: Offset, steps: Int, step: Offset) = onAllNodes(isRoot()).onFirst().performTouchInput {
        down(from)
        // Waiting past the long-press timeout before moving makes the gesture a long press, not a
        // drag; from (100, 200) with 3 steps of (0, 40) the pointer ends at (100, 320).
        advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
        repeat(steps) { moveBy(step) }
    }

    fun ComposeTestRule.release() = onAllNodes(isRoot()).onFirst().performTouchInput { up() }

    fun ComposeTestRule.waitLabel(label: String): SemanticsNodeInteractionCollection {
        waitUntil(15_000) { onAllNodesWithContentDescription(label, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodesWithContentDescription(label, substring = true)
    }
}
