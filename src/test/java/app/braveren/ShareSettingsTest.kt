/*
 * UI tests for share links and settings: a link is created, shared and renamed, and the display
 * range, haptics, permission requests and sign-out are changed from settings. Each UI step is
 * checked against the server state fetched with repo.send("/state", "GET") or against the stored
 * prefs. Android side effects such as started activities and permission requests are read from the
 * activity's Robolectric shadow.
 */
package app.braveren

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.send
import app.braveren.Stand.start
import app.braveren.Stand.waitLabel
import app.braveren.Stand.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShareSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = Stand.account()

    /**
     * onFirst() is used because labels such as '分享' and '⋯' can match several clickable nodes.
     */
    private fun press(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    /**
     * Waits up to 10 s for a text field carrying the label, then replaces its whole contents.
     */
    private fun type(label: String, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    @Test fun shareLinkIsCreatedSharedAndRenamed() {
        val scenario = compose.start()
        press("分享")
        press("新建分享链接")
        type("标题", "周末")
        press("保存")
        compose.waitUntil(10_000) { items(repo.send("/state", "GET"), "shares").isNotEmpty() }
        val token = items(repo.send("/state", "GET"), "shares").single().getString("token")
        // The link shown on screen is the server base, then /share/, then the token that the
        // server assigned.
        compose.waitText("${Stand.server.base()}/share/$token")
        // Two clickable nodes read '分享' here. Matching Role.Button picks the share button.
        compose.onNode(hasText("分享") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        scenario.onActivity {
            // Sharing must start a chooser that wraps a send intent whose text is exactly the
            // link.
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("${Stand.server.base()}/share/$token", send.getStringExtra(Intent.EXTRA_TEXT))
        }
        press("⋯ 管理")
        compose.waitText("管理分享链接")
        type("标题", "周末约饭")
        press("保存")
        compose.waitUntil(10_000) { items(repo.send("/state", "GET"), "shares").single().getString("title") == "周末约饭" }
        compose.waitText("周末约饭")
    }

    @Test fun settingsChangeTheRangeAndHapticsAndSignOut() {
        // use closes this first activity, so the second start can check that the haptics choice
        // persisted.
        compose.start().use {
            press("⋯")
            press("设置")
            type("开始小时", "6")
            // Sunday starts out selected, and deselecting it removes its column after the save.
            compose.onNode(hasText("周日") and isSelectable()).performClick()
            press("保存显示范围")
            compose.waitText("06:00")
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("周日")).fetchSemanticsNodes().isEmpty() }
            assertEquals(6, repo.send("/state", "GET").getJSONObject("preferences").getInt("startHour"))
            press("⋯")
            press("设置")
            // The only toggle on the settings screen is haptics. Flipping it writes haptic=false
            // to the prefs at once, with no save button involved.
            compose.onNode(isToggleable()).performClick()
            assertFalse(repo.getPrefs().getBoolean("haptic", true))
        }
        val scenario = compose.start()
        press("申请")
        compose.waitLabel("显示与提醒设置").onFirst().performClick()
        // The off state is read back in a new activity that reached settings from the requests
        // screen.
        compose.onNode(isToggleable()).assertIsOff()
        press("通知权限")
        press("精确闹钟设置")
        // One button asks for POST_NOTIFICATIONS, and the other opens the system screen for exact
        // alarms.
        scenario.onActivity {
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(it).nextStartedActivity.action)
        }
        press("退出登录")
        compose.waitText("发送验证码")
        // Signing out leaves the token as an empty string.
        assertEquals("", repo.getToken())
    }
}
