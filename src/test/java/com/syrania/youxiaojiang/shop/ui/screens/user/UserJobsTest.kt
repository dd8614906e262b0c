package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.stubs.Release
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.AppUpdateHost
import com.syrania.youxiaojiang.shop.ui.screens.settings.SettingsScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
class UserJobsTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screens can toast. */
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    /** A customer of its own, for the jobs that change or end the account. */
    private fun freshUser(phone: String): User = synchronized(server.lock) {
        val id = server.accounts.users.maxOf { it.id } + 1
        User(id, phone, "pass1234", "C$id").also { server.accounts.users += it }
    }

    private fun show(start: String): NavHostController = compose.showScreens(start) { nav ->
        composable("profile/edit") { ProfileEditScreen(nav) }
        composable("member") { MemberCenterScreen(nav) }
        composable("coupons") { CouponScreen(nav) }
        composable("settings") { AppUpdateHost { SettingsScreen(nav) } }
        // The mine tab (not in this area yet) holds the sales-rep card.
        composable("mine") { SalesRepCard(nav) }
        composable("login") { Text("登录页") }
        composable("cs") { Text("客服页") }
    }

    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitToast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performTextClearance().also { compose.onNodeWithText(label).performTextInput(text) }

    @Test
    fun profileShowsStoredNicknameAndPhone() {
        login()
        TokenStore.nickname = "王师傅"
        show("profile/edit")
        compose.onNodeWithText("王师傅").assertExists()
        compose.onNodeWithText("13800000001").assertExists()
    }

    @Test
    fun memberCentreShowsLevelAndPoints() {
        login()
        show("member")
        awaitText("黄金会员")
        compose.onNodeWithText("1280").assertExists()
        compose.onNodeWithText("暂无已生效会员权益").assertExists()
    }

    @Test
    fun couponsShowTheServedFields() {
        login()
        show("coupons")
        awaitText("机油满减券")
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
        show("settings")
        compose.onNodeWithText("设置 / 修改登录密码").performClick()
        type("新密码", "12345")
        compose.onNodeWithText("确认").performClick()
        awaitToast("密码至少 6 位")
        type("新密码", "newpass9")
        compose.onNodeWithText("确认").performClick()
        awaitToast("密码已设置,下次可用手机号+密码登录")
        assertEquals("newpass9", user.password)
    }

    @Test
    fun settingsBindsPhoneWithSmsCode() {
        val user = freshUser("13600000031")
        login(user.phone, "pass1234")
        val nav = show("settings")
        compose.onNodeWithText("更换绑定手机").performClick()
        type("新手机号", "13600000032")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(5_000) { server.user.lastBindCode("13600000032") != null }
        type("验证码", server.user.lastBindCode("13600000032")!!)
        type("当前登录密码", "pass1234")
        compose.onNodeWithText("确认绑定").performClick()
        compose.waitUntil(5_000) { nav.currentDestination?.route == "login" }
        assertEquals("13600000032", user.phone)
        assertFalse(TokenStore.isLoggedIn())
    }

    @Test
    fun settingsDisablesAccountAndReturnsToLogin() {
        val user = freshUser("13600000041")
        login(user.phone, "pass1234")
        val nav = show("settings")
        compose.onNodeWithText("注销账户").performClick()
        compose.onNodeWithText("确认注销").performClick()
        awaitToast("请输入当前登录密码")
        type("当前密码", "pass1234")
        compose.onNodeWithText("确认注销").performClick()
        compose.waitUntil(5_000) { nav.currentDestination?.route == "login" }
        assertFalse(TokenStore.isLoggedIn())
        assertTrue(runCatching { login(user.phone, "pass1234") }.isFailure)
    }

    /** A tall window shows the whole settings list. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun settingsOpensSystemPagesLegalLinksUpdateCheckAndVersion() {
        server.app.release = Release(20046, "2.0.0.46", "https://updates.example/yxj-customer/yxj-customer-20046.apk", "", 20000)
        login()
        show("settings")
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        compose.onNodeWithText("推送通知（系统设置）").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.nextStartedActivity.action)
        compose.onNodeWithText("检查更新").performClick()
        awaitToast("已是最新版本")
        // The links come from the client config, which loads with the screen.
        var opened: Intent? = null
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
        val nav = show("mine")
        awaitText("赵经理  13700000061")
        compose.onNodeWithText("联系我们").performClick()
        compose.onNodeWithText("发送").performClick()
        awaitToast("请输入1至1000字的消息内容")
        compose.onNode(hasSetTextAction()).performTextInput("请帮我报一下柴油机油的价格")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(5_000) { nav.currentDestination?.route == "cs" }
        val session = server.chat.sessions.first { it.userId == 10001L }
        assertTrue(server.chat.messages.any { it.sessionId == session.id && it.content == "请帮我报一下柴油机油的价格" })
    }
}
