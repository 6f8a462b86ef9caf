package app.braveren

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun withoutTokenShowsSignIn() {
        compose.onNodeWithText("发送验证码").assertExists()
        compose.onNodeWithText("用邀请码登录").assertExists()
    }
}
