/*
 * Tests sign-in. Without a stored token the sign-in screen shows, and with one the main screen
 * loads the account's data. The tests also cover phone-and-code and invite-code logins against the
 * test server, the refusal of a plain HTTP address before anything is sent, and sign-out when the
 * server no longer accepts the token. Stand.repo() reads back what the app stored after each
 * attempt.
 */
package app.braveren

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.send
import app.braveren.Stand.start
import app.braveren.Stand.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * onNode requires exactly one match, so each label here must name a single clickable node.
     */
    private fun press(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    @Test fun launchWithoutTokenShowsSignIn() {
        compose.start()
        compose.onNodeWithText("发送验证码").assertExists()
        compose.onNodeWithText("用邀请码登录").assertExists()
    }

    @Test fun launchWithTokenLoadsTheStateIntoTheMainScreen() {
        // The share gives the main screen visible data that can only have come from loading the
        // state.
        Stand.account().send("/shares", "POST", json("title" to "周末约饭"))
        compose.start()
        press("分享")
        compose.waitText("周末约饭")
    }

    @Test fun phoneAndCodeSignInRefusesAWrongCodeThenSignsIn() {
        compose.start()
        type("服务地址", Stand.server.base())
        type("手机号", "13912345678")
        press("发送验证码")
        // The code shown on screen comes after the full-width colon. joinToString merges the
        // node's text parts before the code is cut out.
        val shown = compose.waitText("开发验证码：", substring = true).onFirst().fetchSemanticsNode()
        val code = shown.config[SemanticsProperties.Text].joinToString().substringAfter("：")
        type("验证码", "wrong")
        press("登录")
        compose.waitText("验证码不正确")
        // A wrong code stores no token.
        assertEquals("", Stand.repo().getToken())
        type("验证码", code)
        press("登录")
        compose.waitText("积木盒", substring = true)
        // The typed server base is stored only once sign-in succeeds.
        assertEquals(Stand.server.base(), Stand.repo().getBase())
    }

    @Test fun plainHttpAddressIsRefusedBeforeSending() {
        compose.start()
        type("服务地址", "http://127.0.0.1:9")
        type("手机号", "13912345678")
        press("发送验证码")
        compose.waitText("请输入 HTTPS 服务地址")
        // The refused address is not saved, so the earlier base stays.
        assertEquals("https://schedule.example", Stand.repo().getBase())
    }

    @Test fun inviteCodeSignIn() {
        compose.start()
        type("服务地址", Stand.server.base())
        type("邀请码", Stand.INVITE)
        press("用邀请码登录")
        compose.waitText("积木盒", substring = true)
        assertTrue(Stand.repo().getToken().isNotBlank())
    }

    @Test fun tokenNoLongerValidSignsOut() {
        val repo = Stand.account()
        // The token is invalidated on the server before launch, so the app meets the rejection on
        // its first load and clears the token, showing the expiry message.
        repo.send("/logout", "POST", json())
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("发送验证码")
        compose.waitText("登录已失效，请重新登录")
        assertEquals("", repo.getToken())
    }
}
