/*
 * Drives the customer's order and after-sale screens through Compose semantics and checks what
 * they show and what the server then holds. A @Before hook signs in before each test. Each test
 * then sets order or after-sale state on `server`, starts the app at a path of tapped labels, and
 * alternates taps with waits. The helpers wait up to 5 seconds for a card button, a text or the
 * latest toast before acting, and most reads of server data happen inside `server.lock`. The retry
 * tests check that a resent application reuses its idempotency key and is stored only once.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.MainActivity
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import com.syrania.youxiaojiang.shop.data.store.PendingAfterSaleSubmissionStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Orders and after-sales through the app's own screens against the stand-in; customer 13800000001. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "h1600dp")
class OrderJobsTest : StandInTest() {
    /**
     * The rule opens no activity of its own; each test starts one through startApp, and
     * composition effects are dispatched through a StandardTestDispatcher.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * This is a getter, so each use reads `server.orders` again rather than holding one snapshot.
     */
    private val orders get() = server.orders

    @Before
    fun signIn() {
        // Every test below relies on this signed-in customer, whose cart rows and orders use user
        // id 10001.
        login()
    }

    /** Answers the gallery pick the screen has just launched with [photo]. */
    private fun pick(app: ActivityScenario<MainActivity>, photo: Uri) = app.onActivity {
        // This takes the launch the screen made for a result, so it has to follow the tap that
        // opens the gallery.
        val launched = shadowOf(it).nextStartedActivityForResult
        // Replying with the launched intent sends the result to the launcher that asked, with the
        // photo Uri as its data.
        shadowOf(it).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    /** From the order tab: the apply screen of order 8103's item bought [purchased] times ("购买 2 件"). */
    private fun applyOn8103(purchased: String) {
        // Order 8103 is reached from the awaiting-receipt tab.
        compose.tap("待收货")
        cardAction("YXJ20250503001", "申请售后")
        // The purchased-count label tells the order's items apart, for example "购买 2 件" against
        // "购买 1 件".
        compose.tap(purchased)
    }

    /** Taps the button [label] of the order card [orderNo] once the list shows it. */
    private fun cardAction(orderNo: String, label: String) {
        // The label must match in full, but the order number only as a substring of some
        // ancestor's text, because cards show it with a prefix such as "订单号 ".
        val button = inCard(orderNo, label)
        // The list loads asynchronously, so the button may be missing at first; waitUntil fails
        // the test after 5000 ms.
        compose.waitUntil(5_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // The OnClick action calls the click handler directly without touch input, so a button
        // below the fold still works; onFirst picks one node when several match.
        compose.onAllNodes(button).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Substring matching lets a label such as the order-number line match on part of its text.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the newest toast is checked, and it passes once that toast's text contains [text].
     */
    private fun awaitToast(text: String) =
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

    /** Clicks through the node's click action, as accessibility does; list and form items may sit below the fold. */
    private fun click(text: String) = compose.tap(text)

    /** Status tabs come first on screen; a card's status may carry the same words. */
    private fun tab(label: String) = compose.onAllNodesWithText(label).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Combined with `and`, both conditions must hold on the same node.
     */
    private fun inCard(orderNo: String, label: String): SemanticsMatcher =
        hasText(label) and hasAnyAncestor(hasText(orderNo, substring = true))

    /**
     * The node must accept text input and carry [label] among its texts, so a field is found by
     * its label or placeholder.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Rows of the same SKU are summed, so two rows of SKU 5021 with quantities 1 and 1 give
     * {5021=2}.
     */
    private fun cartQuantities() = synchronized(server.lock) {
        server.cart.rows.filter { it.userId == 10001L }.groupBy { it.skuId }.mapValues { (_, rows) -> rows.sumOf { it.quantity } }
    }

    /**
     * `first` throws if no order has this id, which fails the test.
     */
    private fun statusOf(orderId: Long) = synchronized(server.lock) { orders.orders.first { it.id == orderId }.status }

    @Test
    fun orderListByStatusAndReorder() {
        // 8105 is the one completed order: the others stop at delivered.
        listOf(8104L, 8107L, 60001L).forEach { orders.setStatus(it, "delivered") }
        // Taking a snapshot first makes the assertion measure only what the reorder adds, whatever
        // the cart already held.
        val before = cartQuantities()
        compose.startApp("我的", "月结账单", "📋 查看本月订单")
        awaitText("订单号 YXJ20250501001")
        // The completed tab should list 8105 and no longer show order YXJ20250501001.
        tab("已完成")
        awaitText("订单号 YXJ20250420001")
        compose.onNodeWithText("订单号 YXJ20250501001").assertDoesNotExist()
        // Reorder puts the completed order's lines into the cart and then opens the cart.
        click("再来一单")
        awaitText("全选")
        awaitToast("已加入购物车")
        val after = cartQuantities()
        // SKUs missing from either map count as 0; if SKU 5021 had 3 before, it must have 5 after.
        assertEquals(listOf(2, 1), listOf(5021L, 5011L).map { (after[it] ?: 0) - (before[it] ?: 0) })
    }

    @Test
    fun orderTabActionsPerStatus() {
        // Order 8101 goes to the pending tab for cancelling, and 8104 to the awaiting-receipt tab
        // for confirming.
        orders.setStatus(8101, "pending")
        orders.setStatus(8104, "delivered")
        val app = compose.startApp("订单", "待收货")
        cardAction("YXJ20250504001", "确认收货")
        awaitToast("商家将尽快送达您的房间")
        // The confirm tap must change the stored status, not just the card.
        assertEquals("completed", statusOf(8104))
        cardAction("YXJ20250503001", "查看物流")
        awaitText("订单详情")
        awaitText("快件派送中")
        // Going back from the order detail returns to the list, where the pending tab is opened
        // next.
        app.back()
        click("待处理")
        cardAction("YXJ20250501001", "取消")
        awaitToast("已取消订单")
        assertEquals("cancelled", statusOf(8101))
    }

    @Test
    fun orderDetailConfirmRateReviewAndAfterSale() {
        // Only a delivered order shows the confirm-receipt button on its detail.
        orders.setStatus(8107, "delivered")
        compose.startApp("订单", "YXJ20250506001")
        awaitText("已送达收货地址")
        listOf("海八路 18 号", "柴油机油 CK-4 15W-40", "¥548.00", "已送达").forEach { awaitText(it) }
        click("确认收货")
        awaitToast("确认收货成功")
        assertEquals("completed", statusOf(8107))
        click("提交评价")
        // After the rating is submitted the screen shows five stars, and only then is a text
        // review typed.
        awaitText("已评价 5 星")
        compose.onNode(hasSetTextAction()).performTextInput("油品不错，送货快")
        click("发表评价")
        // The publish button disappears once the review is accepted.
        compose.awaitGone("发表评价")
        awaitText("已评价")
        click("申请售后")
        // The completed order's single item offers one unit for after-sale.
        awaitText("可申请 1 件")
    }

    /** A cancel whose reply is lost is judged by the re-read order, never by the reply. */
    @Test
    fun detailCancelReportsTheReReadOrder() {
        orders.setStatus(8102, "confirmed")
        compose.startApp("订单", "YXJ20250502001")
        awaitText("取消订单")
        // Only the next cancel request for order 8102 fails; the second tap below goes through.
        server.failNext("api/v2/orders/8102/cancel")
        click("取消订单")
        // The toast notes that the order was refreshed; the stored status below shows the failed
        // call cancelled nothing.
        awaitToast("（订单已刷新）")
        assertEquals("confirmed", statusOf(8102))
        click("取消订单")
        awaitToast("已取消订单")
        awaitText("已取消")
        assertEquals("cancelled", statusOf(8102))
    }

    @Test
    fun aftersaleListDetailAndShipBack() {
        synchronized(server.lock) {
            // This resets record 6201 to approved with no return shipment, so its detail offers
            // the ship-back form.
            orders.afterSales.first { it.id == 6201L }.apply { status = "approved"; logisticsNo = null; returnLogisticsCompany = null }
        }
        compose.startApp("我的", "售后服务")
        click("RF6202")
        awaitText("YXJX0425001")
        // This closes record RF6202's detail before RF6201 is opened.
        click("关闭")
        click("RF6201")
        awaitText("寄回商品")
        // Submitting with both fields empty is refused with a toast, and nothing is sent.
        click("确认提交")
        awaitToast("请填写物流公司和运单号")
        field("物流公司").performTextInput("顺丰速运")
        field("运单号").performTextInput("sf 778-a")
        click("确认提交")
        awaitToast("寄回物流已提交")
        val record = synchronized(server.lock) { orders.afterSales.first { it.id == 6201L } }
        // The waybill is stored normalised: "sf 778-a" becomes "SF778-A", with the space dropped
        // and letters in upper case.
        assertEquals("returning" to "SF778-A", record.status to record.logisticsNo)
    }

    @Test
    fun aftersaleApplyUploadsPhotoAndIsStoredOnceWhenRetried() {
        // A 64-byte file in the app's cache serves as the picked image.
        val photo = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "leak.jpg")
            .apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val app = compose.startApp("订单")
        applyOn8103("购买 2 件")
        awaitText("可申请 2 件")
        click("退货退款")
        // This raises the quantity to apply for by one.
        click("+")
        field("退款金额").performTextInput("300")
        field("售后原因").performTextInput("桶身破裂漏油")
        click("添加图片")
        pick(app, Uri.fromFile(photo))
        // The counter shows one picked image out of at most six.
        awaitText("图片（1/6）")
        // The count of stored applications for item 81031 is taken before submitting.
        val before = synchronized(server.lock) { orders.afterSales.count { it.orderItemId == 81031L } }
        // With the next answer lost, the screen cannot confirm the first submit and reports it as
        // unconfirmed.
        orders.loseNextApplyAnswer = true
        click("确认提交")
        awaitToast("提交结果尚未确认")
        click("确认提交")
        awaitText("📋 我的订单")
        val stored = synchronized(server.lock) { orders.afterSales.filter { it.orderItemId == 81031L } }
        // Two submits must add exactly one record for the item.
        assertEquals(before + 1, stored.size)
        val keys = orders.applyKeys.takeLast(2)
        // The last two applications sent carry the same key, so the resend repeats the first one.
        assertEquals(keys[0], keys[1])
        assertEquals(keys[0], stored.last().idempotencyKey)
    }

    /** A pending application found on entry is sent again unchanged, or dropped from this device only. */
    @Test
    fun unfinishedApplicationIsRestoredOrAbandoned() {
        val store = PendingAfterSaleSubmissionStore(ApplicationProvider.getApplicationContext())
        val body = CustomerAfterSaleApplyBody(81032, 1, "58.50".toBigDecimal(), "refund_only", "冻裂", "", emptyList())
        // `prepare` returns a nullable pending record; `!!` fails the test if none was made.
        store.prepare(10001, body)!!
        val app = compose.startApp("订单")
        applyOn8103("购买 1 件")
        // Entering the apply screen of the item with a pending record brings up the prompt to
        // restore or abandon.
        awaitText("有未确认的售后申请")
        click("放弃")
        click("确认放弃")
        // Abandoning removes only this device's record; the server is not asked to change
        // anything.
        awaitToast("已仅删除本机待确认记录")
        assertNull(store.load(10001, 81032))

        // A second pending record is prepared, and its key is kept to compare with the stored
        // application.
        val pending = store.prepare(10001, body)!!
        // Going back leaves the apply screen so that entering again finds the new record.
        app.back()
        applyOn8103("购买 1 件")
        awaitText("有未确认的售后申请")
        click("恢复")
        // Restoring fills the form with the saved reason.
        awaitText("冻裂")
        click("确认提交")
        awaitText("📋 我的订单")
        val stored = synchronized(server.lock) { orders.afterSales.last() }
        assertEquals(81032L to "冻裂", stored.orderItemId to stored.reason)
        // The restored submit reuses the key prepared earlier.
        assertEquals(pending.idempotencyKey, stored.idempotencyKey)
        // After the server accepts the application, the local pending record is deleted.
        assertNull(store.load(10001, 81032))
    }
}
