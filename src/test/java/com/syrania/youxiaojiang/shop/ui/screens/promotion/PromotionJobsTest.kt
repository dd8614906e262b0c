package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.Routes
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall phone, so that the screens and the group-buy dialog show their parts without scrolling. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h1000dp")
class PromotionJobsTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screens can toast. */
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private fun awaitText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [route] on top; its "id" argument. */
    private fun awaitRoute(nav: NavHostController, route: String): String? {
        compose.waitUntil(5_000) { nav.currentBackStackEntry?.destination?.route == route }
        return nav.currentBackStackEntry?.arguments?.getString("id")
    }

    @Test
    fun groupBuyJoinPicksAddressAndOpensReadyOrder() {
        login()
        val nav = compose.showScreens("groupbuy") { nav ->
            composable("groupbuy") { GroupBuyScreen(nav) }
            // The address list belongs to another area: a tap there hands the id of the customer's
            // second (not default) address back like it does.
            composable(Routes.ADDRESS_LIST) {
                TextButton(onClick = {
                    nav.previousBackStackEntry?.savedStateHandle?.set("selectedAddressId", 804L)
                    nav.popBackStack()
                }) { Text("选这个地址") }
            }
            composable(Routes.ORDER_DETAIL) { Text("订单详情") }
        }
        awaitText("全合成机油 5W-30")
        compose.onNodeWithText("已拼 1/2 人 · 共 1 件").assertExists()
        compose.onAllNodesWithText("⏰ 剩", substring = true).onFirst().assertExists()

        compose.onNodeWithText("全合成机油 5W-30").performClick()
        awaitText("管理收货地址")
        // Below the two addresses, past the detail's 480dp scroll area.
        compose.onNodeWithText("管理收货地址").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("选这个地址")
        compose.onNodeWithText("选这个地址").performClick()
        awaitText("全合成机油 5W-30")
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        awaitText("确认参团")

        compose.onNodeWithText("－").performClick()
        compose.onNodeWithText("1").assertExists()
        repeat(41) { compose.onNodeWithText("＋").performClick() }
        compose.onNodeWithText("40").assertExists()
        compose.onNodeWithText("确认参团").performClick()

        val orderId = awaitRoute(nav, Routes.ORDER_DETAIL)
        val mine = server.promo.members.single { it.groupBuyId == 801L && it.userId == 10001L }
        assertEquals(40, mine.qty)
        assertEquals(804L, mine.addressId)
        assertEquals(mine.orderId.toString(), orderId)
        assertEquals("已成团，货到付款订单已进入审核", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun myGroupBuysOpenTheirOrders() {
        login()
        val nav = compose.showScreens("my_groupbuy") { nav ->
            composable("my_groupbuy") { MyGroupBuyScreen(nav) }
            composable(Routes.ORDER_DETAIL) { Text("订单详情") }
        }
        awaitText("柴油机油 CK-4 15W-40")
        compose.onNodeWithText("订单 GB880001 · pending_review · waiting").assertExists()
        // Newest joins first: the group of 2025-05-01 is the last one.
        compose.onAllNodesWithText("查看订单").onLast().performClick()
        assertEquals("880001", awaitRoute(nav, Routes.ORDER_DETAIL))
    }

    @Test
    fun referralShowsCodeStatsHistoryAndRules() {
        login()
        compose.showScreens("referral") { nav -> composable("referral") { ReferralScreen(nav) } }
        awaitText("YXJ8K2QM")
        compose.onNodeWithText("⏰ 有效期至:", substring = true).assertExists()
        compose.onNodeWithText("¥20.00").assertExists()
        compose.onAllNodesWithText("已注册").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        compose.onNodeWithText("已发奖").assertExists()
        compose.onNodeWithText("待注册").assertExists()
        compose.onNodeWithText("受邀同行注册并完成首单后，你可获得 ¥20.00 奖励", substring = true).assertExists()

        compose.onNodeWithText("📋 复制").performClick()
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast())
        val clipboard = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("YXJ8K2QM", clipboard.primaryClip?.getItemAt(0)?.text)

        compose.onNodeWithText("📤 立即分享 / 海报").performClick()
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "YXJ8K2QM" in text && "https://www.shop.example/invite?code=YXJ8K2QM" in text)
    }

    @Test
    fun vipDayClaimsOncePerDayAndLeadsToMyCoupons() {
        login()
        server.promo.vipCoupons.removeIf { it.userId == 10001L }
        val nav = compose.showScreens("vip_day") { nav ->
            composable("vip_day") { VipDayScreen(nav) }
            composable(Routes.COUPONS) { Text("我的优惠券") }
            composable(Routes.PRODUCT_DETAIL) { Text("商品详情") }
        }
        awaitText("全合成机油 5W-30")
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        assertEquals("501", awaitRoute(nav, Routes.PRODUCT_DETAIL))
        compose.runOnIdle { nav.popBackStack() }
        awaitText("立即领券")

        // Claimed elsewhere meanwhile: the second claim is answered by the server's message.
        runBlocking { NetworkModule.yxjP3Api.claimVipCoupon(501) }
        compose.onAllNodesWithText("立即领券").onFirst().performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "今日已领取该商品的会员日优惠券" }

        compose.onAllNodesWithText("立即领券").onLast().performClick()
        awaitText("领券成功")
        compose.onNodeWithText("会员日柴机油满减券").assertExists()
        compose.onNodeWithText("查看我的券").performClick()
        awaitRoute(nav, Routes.COUPONS)
        assertEquals(listOf(501L, 502L), server.promo.vipCoupons.filter { it.userId == 10001L }.map { it.productId })
    }

    @Test
    fun aiCsAnswersFaqsAndHandsOffToHuman() {
        login()
        val nav = compose.showScreens("ai_cs") { nav ->
            composable("ai_cs") { AiCsScreen(nav) }
            composable(Routes.CS) { Text("人工客服") }
        }
        awaitText("下单后多久送到？")
        compose.onNodeWithText("发票").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("下单后多久送到？").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("怎么开发票？").performClick()
        val answer = "订单完成后在「我的-发票管理」选择订单和抬头即可申请。"
        awaitText(answer)
        compose.onNodeWithText("问 AI").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(answer).fetchSemanticsNodes().size == 2 }

        val input = compose.onNode(hasSetTextAction())
        compose.onNodeWithText("发送").assertIsNotEnabled()
        input.performTextInput("   ")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        input.performTextInput("怎么开通月结账户")
        compose.onNodeWithText("发送").performClick()
        awaitText("没解决？转人工客服 ›")
        compose.onNodeWithText("没解决？转人工客服 ›").performClick()
        awaitRoute(nav, Routes.CS)
    }
}
