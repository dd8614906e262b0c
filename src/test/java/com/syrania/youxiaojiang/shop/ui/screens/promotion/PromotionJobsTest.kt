/*
 * Exercises the promotion screens reached from the mine tab: joining a group buy, listing the
 * customer's own group buys, the referral page, VIP-day coupon claims and the AI help chat. Each
 * test signs in, navigates by tapping labels, waits for texts, and then checks server records
 * under `server.promo` and `server.user`, the latest Robolectric toast, the clipboard, or the
 * activities the app started. The referral test also calls parseExpireTime directly with the JVM
 * default zone changed, and sets that zone back in a finally block.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun groupBuyJoinPicksAddressAndOpensReadyOrder() {
        login()
        compose.startApp("我的", "拼团")
        compose.awaitText("全合成机油 5W-30")
        // The group for this product already has 1 of its 2 members, so joining completes it.
        compose.onNodeWithText("已拼 1/2 人 · 共 1 件").assertExists()
        compose.onAllNodesWithText("⏰ 剩", substring = true).onFirst().assertExists()

        // Opening the group shows the join form with its address section.
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        compose.awaitText("管理收货地址")
        // Below the two addresses, past the detail's 480dp scroll area.
        compose.onNodeWithText("管理收货地址").performSemanticsAction(SemanticsActions.OnClick)
        // The customer's second (not default) address, tagged 仓库, on the real address list.
        compose.tap("仓库")
        // Picking the address returns to the group list, where the group is opened again with that
        // address.
        compose.awaitText("全合成机油 5W-30")
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        compose.awaitText("确认参团")

        // Minus at the starting quantity of 1 leaves it at 1, which is the lower bound.
        compose.onNodeWithText("－").performClick()
        compose.onNodeWithText("1").assertExists()
        // From 1, 41 presses would give 42, but the field shows 40, so the quantity is capped at
        // 40.
        repeat(41) { compose.onNodeWithText("＋").performClick() }
        compose.onNodeWithText("40").assertExists()
        compose.onNodeWithText("确认参团").performClick()

        compose.awaitText("订单详情")
        // `single` fails if the customer has no membership in group 801 or more than one.
        val mine = server.promo.members.single { it.groupBuyId == 801L && it.userId == 10001L }
        assertEquals(40, mine.qty)
        // Address 804 is the one chosen on the address list, not the default.
        assertEquals(804L, mine.addressId)
        // Since the join filled the group, the membership must already point to a created order.
        assertNotNull(mine.orderId)
        assertEquals("已成团，货到付款订单已进入审核", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun myGroupBuysOpenTheirOrders() {
        login()
        compose.startApp("我的", "拼团", "我的拼团")
        // The group-buy list behind shows the same product: wait for the order line.
        compose.awaitText("订单 GB880001 · pending_review · waiting")
        compose.onNodeWithText("柴油机油 CK-4 15W-40").assertExists()
        // Newest joins first: the group of 2025-05-01 is the last one.
        compose.onAllNodesWithText("查看订单").onLast().performClick()
        compose.awaitText("订单详情")
    }

    @Test
    fun referralShowsCodeStatsHistoryAndRules() {
        login()
        compose.startApp("我的", "邀请有礼")
        compose.awaitText("YXJ8K2QM")
        compose.onNodeWithText("⏰ 有效期至:", substring = true).assertExists()
        compose.onNodeWithText("¥20.00").assertExists()
        // Exactly two invitees are listed as registered.
        compose.onAllNodesWithText("已注册").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        compose.onNodeWithText("已发奖").assertExists()
        compose.onNodeWithText("待注册").assertExists()
        compose.onNodeWithText("受邀同行注册并完成首单后，你可获得 ¥20.00 奖励", substring = true).assertExists()

        compose.onNodeWithText("📋 复制").performClick()
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast())
        val clipboard = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item holds exactly the referral code.
        assertEquals("YXJ8K2QM", clipboard.primaryClip?.getItemAt(0)?.text)

        compose.onNodeWithText("📤 立即分享 / 海报").performClick()
        // The app's start may have asked for a permission first.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // generateSequence drains started activities until one is a chooser; `first` fails the
        // test if none is.
        val chooser = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "YXJ8K2QM" in text && "https://www.shop.example/invite?code=YXJ8K2QM" in text)

        // An expiry with a zone marker is read in that zone, not the device's.
        val zone = TimeZone.getDefault()
        // With the default zone moved away from UTC, a parse that ignored the Z marker would give
        // a different instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            assertEquals(1_797_760_800_000L, parseExpireTime("2026-12-20T10:00:00Z"))
        } finally {
            // The default zone is restored in finally, so later tests in the same JVM see the
            // original zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun vipDayClaimsOncePerDayAndLeadsToMyCoupons() {
        login()
        // Coupons this customer has already claimed are removed, so today's claims start fresh.
        server.user.coupons.removeIf { it.userId == 10001L && it.claimedOn != null }
        val app = compose.startApp("我的", "会员日")
        compose.awaitText("全合成机油 5W-30")
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        compose.awaitText("加入购物车")
        app.back()
        compose.awaitText("立即领券")

        // Claimed elsewhere meanwhile: the second claim is answered by the server's message.
        runBlocking { NetworkModule.yxjP3Api.claimVipCoupon(501) }
        compose.onAllNodesWithText("立即领券").onFirst().performClick()
        compose.awaitToast("今日已领取该商品的会员日优惠券")

        // The last claim button belongs to a different product, which is still claimable.
        compose.onAllNodesWithText("立即领券").onLast().performClick()
        compose.awaitText("领券成功")
        compose.onNodeWithText("会员日柴机油满减券").assertExists()
        compose.onNodeWithText("查看我的券").performClick()
        compose.awaitText("我的优惠券")
        // The customer ends with one coupon for 501, claimed through the API, and one for 502,
        // claimed on screen.
        assertEquals(listOf(501L, 502L), server.user.coupons.filter { it.userId == 10001L }.mapNotNull { it.productId })
    }

    @Test
    fun aiCsAnswersFaqsAndHandsOffToHuman() {
        login()
        compose.startApp("我的", "智能客服")
        compose.awaitText("下单后多久送到？")
        // The invoice topic filters the FAQ list, so the delivery question disappears.
        compose.onNodeWithText("发票").performClick()
        compose.awaitGone("下单后多久送到？")
        compose.onNodeWithText("怎么开发票？").performClick()
        val answer = "订单完成后在「我的-发票管理」选择订单和抬头即可申请。"
        compose.awaitText(answer)
        compose.onNodeWithText("问 AI").performClick()
        // Asking AI about a FAQ adds the same answer to the chat, so its text then appears twice.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(answer).fetchSemanticsNodes().size == 2 }

        val input = compose.onNode(hasSetTextAction())
        // Send stays disabled when the input is empty or holds only spaces.
        compose.onNodeWithText("发送").assertIsNotEnabled()
        input.performTextInput("   ")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        input.performTextInput("怎么开通月结账户")
        compose.onNodeWithText("发送").performClick()
        // The handoff link appears under the AI's reply.
        compose.awaitText("没解决？转人工客服 ›")
        compose.onNodeWithText("没解决？转人工客服 ›").performClick()
        compose.awaitText("人工客服")
    }
}
