package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.stubs.Release
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
class UserJobsTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screens can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** A customer of its own, for the jobs that change or end the account. */
    private fun freshUser(phone: String): User = synchronized(server.lock) {
        // The new id is one above the highest existing id, so highest 10005 gives id 10006 and
        // name C10006; maxOf throws on an empty user list.
        val id = server.accounts.users.maxOf { it.id } + 1
        // The user is added under the server lock, and with the password the tests then log in
        // with.
        User(id, phone, "pass1234", "C$id").also { server.accounts.users += it }
    }

    /**
     * Waiting for the push-notification entry ensures the settings screen is showing before any
     * click on it.
     */
    private fun openSettings() = compose.startApp("我的", "设置").also { compose.awaitText("推送通知（系统设置）") }

    /**
     * The field is found again by its label after clearing, so each call replaces the text instead
     * of appending to it.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performTextClearance().also { compose.onNodeWithText(label).performTextInput(text) }

    @Test
    fun profileShowsStoredNicknameAndPhone() {
        login()
        // This is set after login, so the profile shows the stored nickname.
        TokenStore.nickname = "王师傅"
        compose.startApp("我的", "个人资料")
        // Once the mine tab (which also shows the nickname) has given way to the profile.
        compose.waitUntil(5_000) {
            // The check is exactly one match, not at least one: while the mine tab is still
            // composed, the nickname matches twice.
            listOf("王师傅", "13800000001").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun memberCentreShowsLevelAndPoints() {
        login()
        compose.startApp("我的", "会员中心")
        compose.awaitText("黄金会员")
        compose.onNodeWithText("1280").assertExists()
        compose.onNodeWithText("暂无已生效会员权益").assertExists()
    }

    @Test
    fun couponsShowTheServedFields() {
        login()
        compose.startApp("我的", "我的优惠券")
        compose.awaitText("机油满减券")
        compose.onNodeWithText("满¥200减¥20").assertExists()
        compose.onNodeWithText("无门槛减¥5").assertExists()
        compose.onNodeWithText("结算时按8.5折生效").assertExists()
        // Expired and used coupons are not among "mine".
        assertTrue(compose.onAllNodesWithText("过期满减券").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun settingsSetsPassword() {
        val user = freshUser("13600000021")
        login(user.phone, "pass1234")
        openSettings()
        compose.onNodeWithText("设置 / 修改登录密码").performClick()
        // Five characters is below the six-character minimum named in the expected toast.
        type("新密码", "12345")
        compose.onNodeWithText("确认").performClick()
        compose.awaitToast("密码至少 6 位")
        type("新密码", "newpass9")
        compose.onNodeWithText("确认").performClick()
        compose.awaitToast("密码已设置,下次可用手机号+密码登录")
        assertEquals("newpass9", user.password)
    }

    @Test
    fun settingsBindsPhoneWithSmsCode() {
        val user = freshUser("13600000031")
        login(user.phone, "pass1234")
        openSettings()
        compose.onNodeWithText("更换绑定手机").performClick()
        type("新手机号", "13600000032")
        compose.onNodeWithText("获取验证码").performClick()
        // The code exists only once the server has handled the request, so the test polls before
        // reading it.
        compose.waitUntil(5_000) { server.user.lastBindCode("13600000032") != null }
        type("验证码", server.user.lastBindCode("13600000032")!!)
        type("当前登录密码", "pass1234")
        compose.onNodeWithText("确认绑定").performClick()
        // A successful bind ends the session, so the app is expected back on its login screen.
        compose.awaitText("我已阅读并同意") // the login screen
        assertEquals("13600000032", user.phone)
        assertFalse(TokenStore.isLoggedIn())
    }

    @Test
    fun settingsDisablesAccountAndReturnsToLogin() {
        val user = freshUser("13600000041")
        login(user.phone, "pass1234")
        openSettings()
        compose.onNodeWithText("注销账户").performClick()
        compose.onNodeWithText("确认注销").performClick()
        // Confirming with the password field empty is refused with a toast before any account
        // change.
        compose.awaitToast("请输入当前登录密码")
        type("当前密码", "pass1234")
        compose.onNodeWithText("确认注销").performClick()
        compose.awaitText("我已阅读并同意") // the login screen
        assertFalse(TokenStore.isLoggedIn())
        // login throws when it fails, so a failure here shows the old credentials no longer work.
        assertTrue(runCatching { login(user.phone, "pass1234") }.isFailure)
    }

    /** A tall window shows the whole settings list. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun settingsOpensSystemPagesLegalLinksUpdateCheckAndVersion() {
        server.app.release = Release(20046, "2.0.0.46", "https://updates.example/yxj-customer/yxj-customer-20046.apk", "", 20000)
        login()
        openSettings()
        // Robolectric's shadow records started activities; nextStartedActivity returns and removes
        // the oldest one, or null.
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        compose.onNodeWithText("推送通知（系统设置）").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.nextStartedActivity.action)
        compose.onNodeWithText("检查更新").performClick()
        compose.awaitToast("已是最新版本")
        // The links come from the client config, which loads with the screen.
        var opened: Intent? = null
        // The link opens nothing until the client config has loaded, so the click is repeated
        // until an activity starts.
        compose.waitUntil(5_000) {
            compose.onNodeWithText("隐私政策").performClick()
            opened = app.nextStartedActivity
            opened != null
        }
        assertEquals("https://shop.example/legal/privacy-policy.html", opened!!.dataString)
        compose.onNodeWithText("v2.0.0.46").assertExists()
    }

    @Test
    fun contactSalesRepGoesToCustomerService() {
        login()
        compose.startApp("我的")
        compose.awaitText("赵经理  13700000061")
        compose.onNodeWithText("联系我们").performClick()
        // Sending an empty message gives the toast below, matching the blank-message rule in
        // salesRepContactPayload.
        compose.onNodeWithText("发送").performClick()
        compose.awaitToast("请输入1至1000字的消息内容")
        // The message field is found as the node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("请帮我报一下柴油机油的价格")
        compose.onNodeWithText("发送").performClick()
        compose.awaitText("人工客服")
        // The message must be stored in a chat session of user 10001, so the default login() has
        // to sign in as that id.
        val session = server.chat.sessions.first { it.userId == 10001L }
        assertTrue(server.chat.messages.any { it.sessionId == session.id && it.content == "请帮我报一下柴油机油的价格" })
    }
}
