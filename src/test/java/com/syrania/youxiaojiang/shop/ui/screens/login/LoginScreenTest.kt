package com.syrania.youxiaojiang.shop.ui.screens.login

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.startApp
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The login screen's jobs against the stand-in. Most labels of the screen are blank in the code, so
 * fields and buttons are found by their order: text fields, then buttons (the three mode tabs come
 * first; the submit button is last), then the role-less links (agreement, privacy).
 * The screen is tall enough for the whole form: taps land on what a user sees. The app starts
 * logged out, on this screen; logged in means the main screen shows its tabs.
 */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h1400dp")
class LoginScreenTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screen can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun show() = compose.startApp()

    private fun awaitMain() = compose.awaitText("我的")

    private fun fields() = compose.onAllNodes(hasSetTextAction())
    private fun buttons() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
    private fun links() = compose.onAllNodes(
        hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)
    )
    private fun agree() = compose.onNode(isToggleable()).performClick()
    private fun submit() = buttons().onLast().performClick()

    /**
     * Taps "send code" (button [index]) and returns the code the stand-in sent to [phone], once the
     * answer has unlocked the form again (its fields take no input while the request runs).
     */
    private fun sendCode(index: Int, phone: String): String {
        val fieldCount = fields().fetchSemanticsNodes().size
        buttons()[index].performClick()
        var code: String? = null
        compose.waitUntil(5_000) { server.auth.lastSmsCode(phone).also { code = it } != null }
        compose.waitUntil(5_000) { fields().fetchSemanticsNodes().size == fieldCount }
        return code!!
    }

    @Test
    fun smsLogin() {
        val phone = "13700000401"
        show()
        fields()[0].performTextInput(phone)
        agree()
        val send = buttons()[3]
        synchronized(server.lock) { // the stand-in holds the request: the screen is locked meanwhile
            send.performClick()
            send.assertIsNotEnabled()
            buttons().onLast().assertIsNotEnabled()
        }
        compose.awaitText("60")
        send.assertIsNotEnabled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.mainClock.advanceTimeBy(500)
        compose.awaitText("58")
        val code = server.auth.lastSmsCode(phone)!!

        fields()[1].performTextInput(if (code == "000000") "111111" else "000000")
        submit()
        compose.awaitText("验证码错误或已过期")
        assertFalse(TokenStore.isLoggedIn())

        fields()[1].performTextReplacement(code)
        submit()
        awaitMain()
        assertEquals(10401L, TokenStore.getUid())
        assertEquals("C10401", TokenStore.getWorkNo())
    }

    @Test
    fun passwordLogin() {
        show()
        buttons()[1].performClick()
        compose.onNodeWithText("忘记密码？").assertExists()
        fields()[0].performTextInput("13900000002")
        fields()[1].performTextInput("wrong-pass")
        agree()
        submit()
        compose.awaitText("手机号或密码错误")
        assertFalse(TokenStore.isLoggedIn())

        fields()[1].performTextReplacement("pass5678")
        submit()
        awaitMain()
        assertEquals(10002L, TokenStore.getUid())
    }

    @Test
    fun register() {
        val phone = "13700000403"
        show()
        buttons()[2].performClick()
        fields()[0].performTextInput(phone)
        agree()
        fields()[1].performTextInput(sendCode(3, phone))
        fields()[2].performTextInput("newpass1")
        fields()[3].performTextInput("newpass2")
        submit()
        compose.awaitText("两次输入的密码不一致")
        assertNull(server.accounts.byPhone(phone))

        fields()[3].performTextReplacement("newpass1")
        submit()
        awaitMain()
        assertEquals("newpass1", server.accounts.byPhone(phone)!!.password)
        assertEquals(server.accounts.byPhone(phone)!!.id, TokenStore.getUid())
    }

    @Test
    fun passwordReset() {
        val phone = "13700000402"
        show()
        buttons()[1].performClick()
        compose.onNodeWithText("忘记密码？").performClick()
        compose.onNodeWithText("返回登录").assertExists()
        fields()[0].performTextInput(phone)
        agree()
        fields()[1].performTextInput(sendCode(1, phone))
        fields()[2].performTextInput("new40202")
        fields()[3].performTextInput("new40202")
        submit()
        compose.awaitText("密码已更新，请使用新密码重新登录")
        compose.onNodeWithText("忘记密码？").assertExists()
        assertFalse(TokenStore.isLoggedIn())
        fields()[1].performTextInput("new40202")
        submit()
        awaitMain()
        assertEquals(10402L, TokenStore.getUid())
    }

    @Test
    fun legalLinks() {
        show()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // MainActivity's notification-permission request may come first.
        while (started.nextStartedActivity != null) Unit
        var agreement: Intent? = null
        // The URLs arrive with client/config; until then a tap only shows a notice.
        compose.waitUntil(5_000) {
            links()[0].performClick()
            started.nextStartedActivity.also { agreement = it } != null
        }
        // The privacy link's text is hidden (blank) in the code, so it has no width to tap: it is
        // activated the way accessibility services do.
        links()[1].performSemanticsAction(SemanticsActions.OnClick)
        val privacy = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, agreement!!.action)
        assertEquals("https://shop.example/legal/user-agreement.html", agreement!!.dataString)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://shop.example/legal/privacy-policy.html", privacy.dataString)
    }
}
