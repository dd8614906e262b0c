package com.syrania.youxiaojiang.shop.ui.screens.service

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.store.PendingServiceSubmissionStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.stubs.ServiceOrder
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.bucketRecycleScreen
import com.syrania.youxiaojiang.shop.ui.serviceCreateScreen
import com.syrania.youxiaojiang.shop.ui.serviceDetailScreen
import com.syrania.youxiaojiang.shop.ui.serviceOrdersScreen
import com.syrania.youxiaojiang.shop.ui.serviceScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
class ServiceScreensTest : StandInTest() {
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The photo picker answers at once with a picked image. */
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val uri = Uri.parse("content://test.picker/photos/1")
                shadowOf(app.contentResolver).registerInputStream(uri, "jpeg-bytes".byteInputStream())
                dispatchResult(requestCode, uri)
            }
        }
    }

    /** The service routes as HBRoot registers them (with its route functions), starting at the service home. */
    private fun open(route: String? = null): NavHostController {
        val nav = compose.showScreens("service") { nav -> routes(nav) }
        if (route != null) compose.runOnUiThread { nav.navigate(route) }
        compose.waitForIdle()
        return nav
    }

    private fun NavGraphBuilder.routes(nav: NavHostController) {
        composable("service") { serviceScreen(nav) }
        composable(
            "service_create?categoryId={categoryId}",
            arguments = listOf(navArgument("categoryId") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { serviceCreateScreen(nav) } }
        composable("service_orders") { serviceOrdersScreen(nav) }
        composable("bucket_recycle") { bucketRecycleScreen(nav) }
        composable("service_detail/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { serviceDetailScreen(nav) }
    }

    private fun awaitText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun awaitToast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun loginWithSocket() {
        login()
        ChatWs.startSessionBase()
        await("socket open") { server.chat.openSockets(10001) == 1 }
    }

    /** A fresh order of the seed customer, so each test relies only on what it set. */
    private fun place(categoryId: Long, demand: String): ServiceOrder = synchronized(server.lock) {
        val category = server.services.categories.first { it.id == categoryId }
        val id = server.services.orders.maxOf { it.id } + 1
        ServiceOrder(
            id, "SV$id", 10001, "created", categoryId, category.name, category.priceMode, category.basePrice,
            "王师傅", "13800000001", "浙江省杭州市余杭区仓前街道文一西路 1001 号汽修厂", demand,
            totalAmount = category.basePrice, createTime = "2025-06-01 09:00:00",
        ).also { server.services.orders += it }
    }

    @Test
    fun serviceHomeOpensCreateForACategoryAndMyServices() {
        login()
        val nav = open()
        awaitText("设备维修")
        compose.onNodeWithText("服务流程").assertExists()
        click("设备维修")
        compose.waitForIdle()
        assertEquals("2", nav.currentBackStackEntry?.arguments?.getString("categoryId"))
        compose.runOnUiThread { nav.popBackStack() }
        click("我的服务单")
        compose.waitForIdle()
        assertEquals("service_orders", nav.currentDestination?.route)
    }

    /** Forms get a phone-sized screen (Robolectric's default is 320x470), so every field is on screen. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun createRefusesEmptyDemandUploadsPhotoAndSubmitsOnce() {
        login()
        val nav = open("service_create?categoryId=1")
        awaitText("文一西路 1001 号汽修厂", substring = true)
        awaitText("80.00 固定价", substring = true)
        click("提交预约")
        awaitToast("请描述服务需求")
        compose.onNode(hasSetTextAction()).performTextInput("新买的燃气灶需要安装")
        click("＋ 照片")
        compose.waitUntil(5_000) { server.services.uploadedImages[10001L].orEmpty().isNotEmpty() }
        awaitGone("上传中")
        click("提交预约")
        compose.waitUntil(5_000) { nav.currentDestination?.route == "service_detail/{id}" }
        val order = server.services.orders.last()
        assertEquals(listOf("新买的燃气灶需要安装", server.services.uploadedImages[10001L]!!.last(), "王师傅"),
            listOf(order.demandDesc, order.photos, order.contactName))
        assertEquals(order.id.toString(), nav.currentBackStackEntry?.arguments?.getString("id"))
        assertNull(PendingServiceSubmissionStore(app).load(10001))
        awaitText("待派单")
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun unconfirmedSubmissionIsRetriedWithItsKeyOrAbandoned() {
        login()
        server.failNext("api/v2/services/create")
        val nav = open("service_create?categoryId=3")
        awaitText("文一西路 1001 号汽修厂", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("油网清洗")
        click("提交预约")
        awaitText("重新提交")
        val key = PendingServiceSubmissionStore(app).load(10001)!!.idempotencyKey
        click("重新提交")
        compose.waitUntil(5_000) { nav.currentDestination?.route == "service_detail/{id}" }
        assertEquals(listOf(key, "油网清洗"), server.services.orders.last().let { listOf(it.idempotencyKey, it.demandDesc) })

        server.failNext("api/v2/services/create")
        compose.runOnUiThread { nav.navigate("service_create?categoryId=3") }
        awaitText("文一西路 1001 号汽修厂", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("再洗一次")
        click("提交预约")
        awaitText("放弃本机记录")
        click("放弃本机记录")
        click("放弃")
        awaitGone("重新提交")
        assertNull(PendingServiceSubmissionStore(app).load(10001))
    }

    @Test
    fun myServicesFilterByTabRefreshOnPushAndPollAndOpenOne() {
        loginWithSocket()
        val washing = place(3, "清洗排烟管道")
        val mounting = place(1, "安装嵌入式灶具")
        val nav = open("service_orders")
        awaitText("单号 ${washing.serviceNo}")
        click("已完成")
        awaitGone("单号 ${washing.serviceNo}")
        click("进行中")
        awaitText("单号 ${washing.serviceNo}")
        server.services.startWork(washing.id)
        awaitText("上门服务中")
        synchronized(server.lock) { mounting.status = "canceled" }
        compose.mainClock.advanceTimeBy(15_000)
        awaitGone("单号 ${mounting.serviceNo}")
        click("单号 ${washing.serviceNo}")
        compose.waitForIdle()
        assertEquals(washing.id.toString(), nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test
    fun detailConfirmsQuoteCallsProviderAndAcceptsWithCash() {
        loginWithSocket()
        val order = place(2, "炉头打不着火")
        open("service_detail/${order.id}")
        awaitText("待派单")
        server.services.offerQuote(order.id, 60.0, 40.0)
        awaitText("待确认报价")
        click("确认报价")
        click("确认")
        awaitText("上门服务中")
        click("联系师傅")
        assertEquals("tel:13600000006", shadowOf(app).nextStartedActivity.dataString)
        server.services.finishWork(order.id)
        awaitText("确认付款验收")
        click("确认付款验收")
        click("确认已付现金并验收")
        compose.waitUntil(5_000) { order.status == "done" }
        awaitText("服务已完成")
        assertEquals(listOf("done", 100.0, true), listOf(order.status, order.codConfirmedAmount, order.codCollected))
    }

    @Test
    fun cancelNeedsAReasonAndAMismatchedCashReportBlocksAcceptance() {
        loginWithSocket()
        val order = place(1, "灶具移位")
        val nav = open("service_detail/${order.id}")
        awaitText("取消服务单")
        click("取消服务单")
        compose.onNode(hasSetTextAction()).performTextInput("不")
        click("确认取消")
        awaitToast("请填写取消原因")
        compose.onNode(hasSetTextAction()).performTextInput("用了")
        click("确认取消")
        awaitText("不用了")
        assertEquals("canceled", order.status)

        val other = place(1, "灶具调试")
        server.services.startWork(other.id)
        server.services.finishWork(other.id, reportedCash = 70.0)
        compose.runOnUiThread { nav.navigate("service_detail/${other.id}") }
        awaitText("师傅申报金额与服务端应收不一致", substring = true)
        compose.onNodeWithText("确认付款验收").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun bucketRecycleAppliesWithTheDefaultAddressAndListsIt() {
        login()
        open("bucket_recycle")
        awaitText("13800000001")
        click("塑料桶")
        click("＋")
        click("提交回收申请")
        awaitText("塑料桶 ×2")
        val record = server.services.buckets.last()
        assertEquals(listOf("王师傅", "13800000001", "浙江省杭州市余杭区仓前街道文一西路 1001 号汽修厂", 2),
            listOf(record.contactName, record.contactPhone, record.address, record.bucketCount))
    }
}
