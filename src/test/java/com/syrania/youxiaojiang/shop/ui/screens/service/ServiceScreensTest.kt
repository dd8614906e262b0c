/*
 * Exercises the on-site service screens: the service home, creating a service order with a photo,
 * the list of the customer's service orders and its refreshes, the order detail's quote, payment
 * and cancel flows, and bucket-recycle requests. Tests that need push updates sign in and open the
 * chat socket first, then wait until the server counts one open socket. `place` adds a fresh
 * created order for customer 10001 straight into server state, so each test works only on orders
 * it made. Server-side steps such as startWork, offerQuote and finishWork move an order on, and
 * the screens are expected to follow.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.MainActivity
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmissionStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.stubs.ServiceOrder
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
class ServiceScreensTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter, read again on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The service home, from the mine tab; then [taps] there. */
    private fun open(vararg taps: String) = compose.startApp("我的", "上门服务", *taps)

    /** The photo picker answers the request [shop] started with a picked image. */
    private fun pickPhoto(shop: ActivityScenario<MainActivity>) = shop.onActivity { activity ->
        val uri = Uri.parse("content://test.picker/photos/1")
        // Registering the stream lets the screen read the picked image's bytes from the content
        // resolver.
        shadowOf(app.contentResolver).registerInputStream(uri, "jpeg-bytes".byteInputStream())
        // This takes the pick request the screen just launched and answers it as if the user
        // picked the Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun click(text: String) = compose.tap(text)

    private fun loginWithSocket() {
        login()
        // The chat socket is opened explicitly, since the push-driven tests depend on it.
        ChatWs.startSessionBase()
        // Exactly one open socket for customer 10001 means pushes have one path to the app.
        await("socket open") { server.chat.openSockets(10001) == 1 }
    }

    /** A fresh order of the seed customer, so each test relies only on what it set. */
    private fun place(categoryId: Long, demand: String): ServiceOrder = synchronized(server.lock) {
        // `first` fails if the category id is not in the seed data.
        val category = server.services.categories.first { it.id == categoryId }
        // The new id is one above the highest existing id, so it never collides with seed orders
        // or with orders placed earlier.
        val id = server.services.orders.maxOf { it.id } + 1
        // The order starts in created status, with its price mode and amount taken from the
        // category's base price.
        ServiceOrder(
            id, "SV$id", 10001, "created", categoryId, category.name, category.priceMode, category.basePrice,
            "王师傅", "13800000001", "浙江省杭州市余杭区仓前街道文一西路 1001 号汽修厂", demand,
            totalAmount = category.basePrice, createTime = "2025-06-01 09:00:00",
        ).also { server.services.orders += it }
    }

    @Test
    fun serviceHomeOpensCreateForACategoryAndMyServices() {
        login()
        val shop = open()
        compose.awaitText("设备维修")
        compose.onNodeWithText("服务流程").assertExists()
        click("设备维修")
        compose.awaitText("预约上门服务")
        compose.awaitText("上门报价")
        shop.back()
        compose.tap("我的服务单")
        compose.awaitText("全部")
    }

    /** Forms get a phone-sized screen (Robolectric's default is 320x470), so every field is on screen. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun createRefusesEmptyDemandUploadsPhotoAndSubmitsOnce() {
        login()
        val shop = open("灶具安装")
        compose.awaitText("文一西路 1001 号汽修厂", substring = true)
        compose.awaitText("80.00 固定价", substring = true)
        // An empty demand is refused with a toast before any request is sent.
        click("提交预约")
        compose.awaitToast("请描述服务需求")
        compose.onNode(hasSetTextAction()).performTextInput("新买的燃气灶需要安装")
        click("＋ 照片")
        pickPhoto(shop)
        // This waits until the server holds the upload, then for the uploading indicator to clear
        // before submitting.
        compose.waitUntil(5_000) { server.services.uploadedImages[10001L].orEmpty().isNotEmpty() }
        compose.awaitGone("上传中")
        click("提交预约")
        compose.awaitText("服务单详情")
        val order = server.services.orders.last()
        // The order's photos field must equal the last uploaded image's value.
        assertEquals(listOf("新买的燃气灶需要安装", server.services.uploadedImages[10001L]!!.last(), "王师傅"),
            listOf(order.demandDesc, order.photos, order.contactName))
        compose.awaitText(order.serviceNo)
        // After a confirmed create, no pending submission is left for the customer.
        assertNull(PendingServiceSubmissionStore(app).load(10001))
        compose.awaitText("待派单")
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun unconfirmedSubmissionIsRetriedWithItsKeyOrAbandoned() {
        login()
        // The first create fails, which leaves a pending local record and a resubmit button.
        server.failNext("api/v2/services/create")
        val shop = open("油烟机清洗")
        compose.awaitText("文一西路 1001 号汽修厂", substring = true)
        compose.awaitText("120.00 固定价", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("油网清洗")
        click("提交预约")
        compose.awaitText("重新提交")
        // The key saved before the first send is read so the resend can be compared with it.
        val key = PendingServiceSubmissionStore(app).load(10001)!!.idempotencyKey
        click("重新提交")
        compose.awaitText("服务单详情")
        // The created order carries the saved key, so the resend repeated the first request.
        assertEquals(listOf(key, "油网清洗"), server.services.orders.last().let { listOf(it.idempotencyKey, it.demandDesc) })

        // The next create fails again, this time to test abandoning.
        server.failNext("api/v2/services/create")
        shop.back()
        compose.awaitGone("服务单详情")
        compose.tap("油烟机清洗")
        compose.awaitText("文一西路 1001 号汽修厂", substring = true)
        compose.awaitText("120.00 固定价", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("再洗一次")
        click("提交预约")
        compose.awaitText("放弃本机记录")
        click("放弃本机记录")
        // The second tap confirms the abandon in its dialog.
        click("放弃")
        compose.awaitGone("重新提交")
        // Abandoning clears the pending record on this device.
        assertNull(PendingServiceSubmissionStore(app).load(10001))
    }

    @Test
    fun myServicesFilterByTabRefreshOnPushAndPollAndOpenOne() {
        loginWithSocket()
        val washing = place(3, "清洗排烟管道")
        val mounting = place(1, "安装嵌入式灶具")
        open("我的服务单")
        compose.awaitText("单号 ${washing.serviceNo}")
        // The completed tab hides the in-progress order, and the in-progress tab shows it again.
        click("已完成")
        compose.awaitGone("单号 ${washing.serviceNo}")
        click("进行中")
        compose.awaitText("单号 ${washing.serviceNo}")
        // Starting work on the server should reach the list as a push, without any tap.
        server.services.startWork(washing.id)
        compose.awaitText("上门服务中")
        // This status is changed directly in server state, so the list only shows it after a
        // refresh.
        synchronized(server.lock) { mounting.status = "canceled" }
        // Advancing the main clock by 15 seconds lets the list's timed refresh run.
        compose.mainClock.advanceTimeBy(15_000)
        compose.awaitGone("单号 ${mounting.serviceNo}")
        click("单号 ${washing.serviceNo}")
        compose.awaitText(washing.serviceNo)
    }

    @Test
    fun detailConfirmsQuoteCallsProviderAndAcceptsWithCash() {
        loginWithSocket()
        val order = place(2, "炉头打不着火")
        open("我的服务单", "单号 ${order.serviceNo}")
        compose.awaitText("待派单")
        // The quote is 60.0 and 40.0, and the cash amount confirmed at the end is their sum,
        // 100.0.
        server.services.offerQuote(order.id, 60.0, 40.0)
        compose.awaitText("待确认报价")
        click("确认报价")
        click("确认")
        compose.awaitText("上门服务中")
        click("联系师傅")
        // The last started intent with a data Uri must be a tel: dial of the provider's number.
        assertEquals("tel:13600000006", generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString }.last())
        server.services.finishWork(order.id)
        compose.awaitText("确认付款验收")
        click("确认付款验收")
        click("确认已付现金并验收")
        // The test holds the same object the server changes, so its status can be polled directly.
        compose.waitUntil(5_000) { order.status == "done" }
        compose.awaitText("服务已完成")
        assertEquals(listOf("done", 100.0, true), listOf(order.status, order.codConfirmedAmount, order.codCollected))
    }

    @Test
    fun cancelNeedsAReasonAndAMismatchedCashReportBlocksAcceptance() {
        loginWithSocket()
        val order = place(1, "灶具移位")
        val other = place(1, "灶具调试")
        server.services.startWork(other.id)
        // The provider reports 70.0 in cash, an amount that differs from what the server expects
        // for this order.
        server.services.finishWork(other.id, reportedCash = 70.0)
        val shop = open("我的服务单", "单号 ${order.serviceNo}")
        compose.awaitText("取消服务单")
        click("取消服务单")
        // A one-character reason is refused with a toast.
        compose.onNode(hasSetTextAction()).performTextInput("不")
        click("确认取消")
        compose.awaitToast("请填写取消原因")
        // Typing appends to the field, so the reason becomes "不用了", three characters, which is
        // accepted.
        compose.onNode(hasSetTextAction()).performTextInput("用了")
        click("确认取消")
        compose.awaitText("不用了")
        assertEquals("canceled", order.status)

        shop.back()
        compose.tap("单号 ${other.serviceNo}")
        compose.awaitText("师傅申报金额与服务端应收不一致", substring = true)
        // With the cash amounts not matching, the payment-acceptance button is not offered.
        compose.onNodeWithText("确认付款验收").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun bucketRecycleAppliesWithTheDefaultAddressAndListsIt() {
        login()
        compose.startApp("我的", "油桶回收")
        // The address, not the phone: the mine tab shows the phone too.
        compose.awaitText("文一西路 1001 号汽修厂", substring = true)
        click("塑料桶")
        // One press raises the bucket count to 2, which the request's line then shows.
        click("＋")
        click("提交回收申请")
        compose.awaitText("塑料桶 ×2")
        // The stored request takes the contact and address from the customer's default address.
        val record = server.services.buckets.last()
        assertEquals(listOf("王师傅", "13800000001", "浙江省杭州市余杭区仓前街道文一西路 1001 号汽修厂", 2),
            listOf(record.contactName, record.contactPhone, record.address, record.bucketCount))
    }
}
