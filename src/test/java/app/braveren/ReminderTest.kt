/*
 * Checks reminder alarms and notifications under Robolectric. The tests create an event and a
 * block on the server and let the app schedule alarms. The scheduled alarms are told apart by the
 * "key" extra that each PendingIntent carries, and one of them is fired to check the notification
 * it posts. The keys take the forms event:<id>, block:<id> and expire:<id>, and the same set is
 * expected in the prefs under alarmKeys. Signing out must cancel those alarms and clear every
 * notification.
 */
package app.braveren

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.send
import app.braveren.Stand.start
import app.braveren.Stand.waitText
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = Stand.account()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun alarmsFollowTheStateAndTheEventAlarmPostsItsNotification() {
        // POST_NOTIFICATIONS is a runtime permission, so it is granted before anything tries to
        // post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Start is ten minutes ahead with a 15-minute reminder, so the reminder moment (start
        // minus 15 minutes) already lies five minutes in the past when the app schedules it. The
        // event alarm is still expected.
        val start = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS)
        val event = repo.send("/events", "POST", json("title" to "复诊", "start" to start.toString(),
            "end" to start.plusSeconds(3600).toString(), "repeat" to "none", "repeatUntil" to null, "reminderMinutes" to 15)).getString("id")
        val block = repo.send("/blocks", "POST", json("title" to "报税", "estimatedDurationHours" to 1,
            "expiresOn" to today().plusDays(5).toString(), "reminderIntervalHours" to 2)).getString("id")
        compose.start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val keys = setOf("event:$event", "block:$block", "expire:$block")
        // Reads the "key" extra back from the saved intent of each scheduled PendingIntent.
        fun alarmKeys() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("key") }
        compose.waitUntil(10_000) { alarmKeys().containsAll(keys) }
        assertEquals(keys, repo.getPrefs().getStringSet("alarmKeys", null))
        // single() also asserts that the event has exactly one alarm.
        val eventAlarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("key") == "event:$event" }
        alarms.fireAlarm(eventAlarm)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) {
            // Idling the main looper lets the work posted by the fired alarm run before the
            // notifications are counted.
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.isNotEmpty()
        }
        assertEquals("复诊", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Signs out through the menu, then settings, then the sign-out button. onFirst() is used
        // because these labels can appear more than once.
        compose.onAllNodes(hasText("⋯") and hasClickAction()).onFirst().performClick()
        compose.onAllNodes(hasText("设置") and hasClickAction()).onFirst().performClick()
        compose.onAllNodes(hasText("退出登录") and hasClickAction()).onFirst().performClick()
        compose.waitText("发送验证码")
        // Only this test's keys are checked, so other alarms do not affect the result.
        assertEquals(emptyList<String>(), alarmKeys().filter { it in keys })
        assertEquals(0, notifications.allNotifications.size)
    }

    /**
     * Covers a block whose cached state has no nextReminderAt. The test calls
     * ReminderScheduler.deliver directly instead of firing an alarm.
     */
    @Test fun blockWithoutANextReminderTimeIsRemindedWhenItsAlarmFires() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val block = repo.send("/blocks", "POST", json("title" to "报税", "estimatedDurationHours" to 1,
            "expiresOn" to today().plusDays(5).toString(), "reminderIntervalHours" to 2)).getString("id")
        val state = runBlocking { repo.refresh() }
        items(state, "blocks").single().remove("nextReminderAt")
        // commit() writes synchronously, so the edited state is stored before deliver runs.
        repo.getPrefs().edit().putString("state", state.toString()).commit()
        ReminderScheduler.deliver(app, "block:$block", true, repo.sessionEpoch())
        // Read with no wait, so the notification must already be posted when deliver returns.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("报税", notifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
