/*
 * Tests the repository's guards and its reminder HTTP call: a reply that arrives after the session
 * changed is dropped, a stored state with a higher revision is kept, expired unplaced blocks are
 * pruned, and ReminderHttp keeps to its budget, status and size limits.
 */
package app.braveren

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.send
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    private val repo = Stand.account()

    @Test fun replyUnderAnOlderSessionIsDropped() {
        repo.send("/shares", "POST", json("title" to "旧会话"))
        val result = runBlocking {
            // The refresh starts on the IO dispatcher while this thread holds Stand.server's
            // monitor. The token is swapped after 500 ms, before the monitor is released, so the
            // session changes while the refresh is still pending.
            val pending = synchronized(Stand.server) {
                val pending = async(Dispatchers.IO) { runCatching { repo.refresh() } }
                Thread.sleep(500)
                repo.setToken("another-session")
                pending
            }
            pending.await()
        }
        // The stale reply surfaces as a CancellationException, and the share created under the old
        // session never reaches the cache.
        assertTrue(result.exceptionOrNull() is CancellationException)
        assertEquals(0, items(repo.cached(), "shares").size)
    }

    @Test fun olderRevisionIsNotAccepted() {
        // The local revision of 999 must survive a refresh from a server whose revision is lower.
        repo.getPrefs().edit().putString("state", blankState().put("revision", 999).toString()).commit()
        runBlocking { repo.refresh() }
        assertEquals(999, repo.cached().getLong("revision"))
    }

    @Test fun pruneKeepsScheduledAndUnexpiredBlocks() {
        // Only "old" is removed, because it is unplaced and expired yesterday. A scheduled block
        // stays however old it is, and a block expiring today still counts as unexpired.
        fun block(id: String, state: String, expires: java.time.LocalDate) = json("id" to id, "state" to state, "expiresOn" to expires.toString())
        val s = json("blocks" to JSONArray(listOf(block("old", "unplaced", today().minusDays(1)),
            block("done", "scheduled", today().minusDays(9)), block("today", "unplaced", today()))))
        repo.prune(s)
        assertEquals(listOf("done", "today"), items(s, "blocks").map { it.getString("id") })
    }

    @Test fun reminderHttpReturnsOnlyA200BodyWithinBudgetAndSize() {
        val url = repo.getBase() + "/api/state"
        assertNotNull(ReminderHttp.get(url, repo.getToken(), 5_000))
        assertNull(ReminderHttp.get(url, "not-a-token", 5_000))
        // A budget of 5000 ms is accepted, while 0 and 5001 throw IllegalArgumentException.
        listOf(0L, 5_001L).forEach { budget ->
            assertTrue(runCatching { ReminderHttp.get(url, repo.getToken(), budget) }.exceptionOrNull() is IllegalArgumentException)
        }
        // An 800,000-character title makes the state body larger than ReminderHttp accepts, so the
        // same valid request now yields null.
        repo.send("/shares", "POST", json("title" to "长".repeat(800_000)))
        assertNull(ReminderHttp.get(url, repo.getToken(), 5_000))
    }
}
