/*
 * Places orders through the checkout screen and reads back what the server stored. It covers the
 * address, coupon and remark choices, a double-tapped submit, and submissions whose answer is
 * lost. Every path ends in awaitOrderPlaced, which requires exactly one buyer order created
 * through checkout, so a duplicate creation fails the test. A retry, a lost answer and a recovery
 * on reopening must all resolve to that one order under the same idempotency key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CheckoutQuoteRequestDto
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.data.store.PendingOrderSubmissionStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** On a phone-sized screen, so the address, lines, coupon and remark are in view together. */
@Config(qualifiers = "w360dp-h800dp")
@OptIn(ExperimentalTestApi::class)
class CheckoutScreenTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Oil at 268.00 and diesel at 560.00, one each, so the quote starts at 828.00.
     */
    private fun buyTwo() = loginBuyer(row(9101, 501, 5011, 1), row(9102, 502, 5021, 1))

    /** From the cart tab, with [lines] lines selected. */
    private fun openCheckout(lines: Int = 2) {
        compose.startApp("购物车", "去结算($lines)")
    }

    /** Taps [text] once it shows enabled (the submit button waits for the quote). */
    private fun tap(text: String, substring: Boolean = false) {
        // Matching on enabled first keeps taps off the submit button while the quote is loading,
        // and onNode then needs the text to match a single node.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text, substring)).performClick()
    }

    private fun awaitOrderPlaced(): Long {
        compose.awaitText("下单成功")
        val order = placed().single()
        compose.awaitText("订单号 ${order.id}")
        return order.id
    }

    @Test
    fun addressCouponRemarkQuoteAndSubmit() {
        buyTwo()
        openCheckout()
        compose.awaitText("星湖街 12 号仓库", substring = true)
        compose.awaitText("828.00")

        // Tapping the current address opens the picker, and choosing the fleet address replaces
        // it.
        tap("星湖街 12 号仓库", substring = true)
        tap("东方大道 88 号车队", substring = true)
        compose.awaitText("东方大道 88 号车队", substring = true)

        tap("优惠券")
        tap("满1000减100")
        // The 1000 threshold is above the 828.00 total, so that coupon is refused with a notice.
        compose.awaitText("未满足优惠券使用门槛")
        tap("优惠券")
        tap("不使用优惠券")
        compose.awaitText("828.00")
        tap("优惠券")
        tap("满200减20")
        // 828.00 − 20 = 808.00.
        compose.awaitText("808.00")
        compose.onNode(hasSetTextAction()).performTextInput("下午送货")

        // A nonzero badge beforehand makes its later clearing to 0 observable.
        CartBadge.set(2)
        // A double tap: both clicks land before the screen can redraw.
        val submit = compose.onNodeWithText("提交订单").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // awaitOrderPlaced then proves the two clicks made a single order.
        compose.runOnUiThread { submit(); submit() }
        awaitOrderPlaced()
        val order = placed().single()
        assertEquals(listOf(802L, 8802L), listOf(order.addressId, order.userCouponId))
        assertEquals(808.0, order.totalAmount, 0.0)
        assertEquals("下午送货", order.remark)
        assertTrue(synchronized(server.lock) { server.cart.rows.none { it.userId == BUYER } })
        await("cart badge cleared") { CartBadge.count.value == 0 }
    }

    @Test
    fun aVipDayCouponIsPricedAndTakenByTheOrder() {
        buyTwo()
        // Removing already claimed coupons lets the VIP-day claim below create a fresh one.
        synchronized(server.lock) { server.user.coupons.removeIf { it.userId == BUYER && it.claimedOn != null } }
        val app = compose.startApp("我的", "会员日")
        compose.awaitText("立即领券")
        compose.onAllNodesWithText("立即领券").onLast().performClick()
        tap("知道了")
        app.back()
        compose.tap("购物车")
        tap("去结算(2)")
        compose.awaitText("828.00")
        tap("优惠券")
        tap("会员日柴机油满减券")
        // The VIP-day coupon takes 50 off: 828.00 − 50 = 778.00.
        compose.awaitText("778.00")
        tap("提交订单")
        awaitOrderPlaced()
        val order = placed().single()
        val coupon = synchronized(server.lock) { server.user.coupons.single { it.userId == BUYER && it.productId == 502L } }
        assertEquals(coupon.id, order.userCouponId)
        assertEquals(50.0, order.discountAmount, 0.0)
        assertTrue(coupon.used)
    }

    @Test
    fun theOrderIsCreatedOnceWhenTheAnswerIsLost() {
        buyTwo()
        openCheckout()
        compose.awaitText("828.00")
        // The server creates the next order but drops its answer, and the screen must still land
        // on exactly one order.
        synchronized(server.lock) { server.checkout.loseNextCreateAnswer = true }
        tap("提交订单")
        awaitOrderPlaced()
    }

    @Test
    fun anUnknownResultOffersARetryWithTheSameKey() {
        buyTwo()
        openCheckout()
        compose.awaitText("828.00")
        // Failing both the create call and the result lookup leaves the outcome unknown, so the
        // screen offers a check-and-retry instead of an error.
        server.failNext("api/v2/orders/create")
        server.failNext("api/v2/orders/create/result")
        tap("提交订单")
        compose.awaitText("提交结果待确认，将沿用原请求号安全核对")
        assertTrue(placed().isEmpty())

        // The retry reuses the original key, so it settles on one order.
        tap("核对并重试")
        awaitOrderPlaced()
    }

    @Test
    fun anUnresolvedSubmissionIsRecoveredWhenTheScreenOpens() {
        loginBuyer(row(9101, 501, 5011, 1))
        val store = PendingOrderSubmissionStore(ApplicationProvider.getApplicationContext())
        // The app saved its submission and the server created the order, but the answer never came back.
        val pending = runBlocking {
            // The pending submission for address 803 is saved first and then created directly
            // through the API, so the store holds an unresolved entry whose order already exists.
            val quote = NetworkModule.orderApi.checkoutQuote(CheckoutQuoteRequestDto(803L, null, "delivery"))
            PendingOrderSubmission(BUYER, "recover-0001", 803L, null, "", "delivery", quote.quoteToken, quote.revision, 1L)
                .also { store.save(it); NetworkModule.orderApi.orderCreate(it.idempotencyKey, it.toRequest()) }
        }

        // The order took the oil out of the cart; the buyer comes back later with another line.
        synchronized(server.lock) { server.cart.rows += row(9102, 502, 5021, 1) }
        // Only the new diesel line is selected, and opening checkout must first resolve the saved
        // submission to the existing order.
        openCheckout(lines = 1)
        assertEquals(placed().single().id, awaitOrderPlaced())
        // Recovery clears the stored submission and creates no second order.
        assertNull(store.load(BUYER))
        assertEquals(pending.idempotencyKey, placed().single().idempotencyKey)
    }
}
