package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.stubs.Category
import com.syrania.youxiaojiang.shop.stubs.Product
import com.syrania.youxiaojiang.shop.stubs.Sku
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall phone, so the home list and the product page show their parts without scrolling. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h2000dp")
class CatalogJobsTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screens can toast. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** The product page of [title] shows (its cart button is on no list). */
    private fun awaitProduct(title: String) {
        compose.awaitText("加入购物车")
        compose.awaitText(title)
    }

    /** Waits (the tracker flushes every 6 s) for [type] events of [userId]. */
    private fun awaitEvent(userId: Long, type: String, match: (Map<String, String>) -> Boolean) = await(type, 8_000) {
        synchronized(server.lock) {
            server.app.events.any { e ->
                e["userId"] == JsonPrimitive(userId) && e["eventType"] == JsonPrimitive(type) &&
                    match(e.mapValues { (it.value as JsonPrimitive).content })
            }
        }
    }

    @Test
    fun homeTabShowsSectionsRetriesAndLeadsOn() {
        login()
        val unread = synchronized(server.lock) { server.messages.notices.count { it.userId == 10001L && !it.isRead } }
        server.failNext("api/v2/content/public/activities")
        val app = compose.startApp()

        compose.awaitText("活动内容加载失败")
        compose.tap("重试")
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasContentDescription("会员日 机油满减")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("消息").assertExists()
        compose.awaitText("$unread")
        listOf("上门服务", "👥 拼团购", "👑 会员日", "甄选品类").forEach { compose.onNodeWithText(it).assertExists() }

        compose.tap("月结账单")
        compose.awaitText("📊 月结账单")
        app.back()

        // Hot products come by sales: the best seller first.
        compose.awaitText("全合成机油 5W-30")
        compose.tap("全合成机油 5W-30")
        compose.awaitText("API SP 级全合成配方，换油周期长达一万公里。")
        app.back()

        // A category asks the main screen for the category tab.
        compose.awaitText("柴机油")
        compose.tap("柴机油")
        compose.awaitGone("甄选品类")
        compose.awaitText("全合成机油 0W-20")
    }

    @Test
    fun categoryTabLoadsAllPagesOpensProductAndSearch() {
        login()
        // 51 products: one full page of 50 and a second page of one.
        synchronized(server.lock) {
            if (server.catalog.categories.none { it.id == 90L }) {
                server.catalog.categories += Category(90, "批量品类", sort = 90)
                (1..51).forEach { n ->
                    server.products += Product(9000L + n, "批量商品 $n", skus = listOf(Sku(90000L + n, "1件", "件", 10.0, 5)), categoryId = 90)
                }
            }
        }
        val app = compose.startApp("分类")
        compose.awaitText("批量品类")
        compose.tap("批量品类")
        compose.awaitText("批量商品 1")
        // The product grid is the second lazy list, after the categories.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(50)
        compose.awaitText("批量商品 51")
        compose.tap("批量商品 51")
        awaitProduct("批量商品 51")
        app.back()

        compose.awaitText("搜索油品 / 燃料 / 调料")
        compose.tap("搜索油品 / 燃料 / 调料")
        compose.awaitText("输入商品名称或关键词")
    }

    @Test
    fun searchFindsProductsAndTracksKeyword() {
        login()
        compose.startApp("搜索油品 / 燃料 / 调料")
        // An empty keyword is not searched: the prompt stays.
        compose.tap("搜索")
        compose.waitForIdle()
        compose.onNodeWithText("输入商品名称或关键词").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("机油")
        compose.tap("搜索")
        compose.awaitText("全合成机油 0W-20")
        compose.onNodeWithText("柴油机油 CK-4 15W-40").assertExists()
        assertTrue(compose.onAllNodesWithText("防冻液 -35℃").fetchSemanticsNodes().isEmpty())
        compose.tap("全合成机油 0W-20")
        awaitProduct("全合成机油 0W-20")
        awaitEvent(10001L, "search") { it["keyword"] == "机油" }
    }

    @Test
    fun productDetailAddsPickedSpecToCartAndContactsRep() {
        // A customer of its own, so the shared seed cart stays as other areas expect it.
        val user = synchronized(server.lock) {
            val id = server.accounts.users.maxOf { it.id } + 1
            User(id, "13600000051", "pass1234", "C$id").also { server.accounts.users += it }
        }
        login(user.phone, "pass1234")
        CartBadge.clear()
        compose.startApp("全合成机油 5W-30")

        compose.awaitText("全合成机油 5W-30")
        compose.awaitText("送货快，机油是正品。")
        // The tier prices come in their own request.
        compose.awaitText("10-49 件")
        listOf(
            "268.00", "长效保护 适合国六车型", "国六适用", "10-49 件", "¥255.00", "50+ 件", "4L/桶",
            "API SP 级全合成配方，换油周期长达一万公里。", "#正品  #送货快",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        compose.tap("1L/瓶")
        compose.onNodeWithText("75.00").assertExists()
        compose.tap("+")
        compose.tap("+")
        compose.tap("加入购物车")
        compose.awaitToast("已加入购物车")
        val row = synchronized(server.lock) { server.cart.rows.single { it.userId == user.id } }
        assertEquals(5012L to 3, row.skuId to row.quantity)
        await("cart badge") { CartBadge.count.value == 3 }
        awaitEvent(user.id, "add_cart") { it["targetId"] == "501" }

        compose.tap("联系业务员")
        compose.awaitText("消息中心")
    }
}
