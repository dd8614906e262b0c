package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.stubs.Category
import com.syrania.youxiaojiang.shop.stubs.Product
import com.syrania.youxiaojiang.shop.stubs.Sku
import com.syrania.youxiaojiang.shop.stubs.User
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.mainScreen
import com.syrania.youxiaojiang.shop.ui.productScreen
import com.syrania.youxiaojiang.shop.ui.searchScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall phone, so the home list and the product page show their parts without scrolling. */
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h2000dp")
class CatalogJobsTest : StandInTest() {
    /** Effects resume on the test's main thread (as on a device), so the screens can toast. */
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    /** The routes these jobs visit, registered as HBRoot does; other areas' pages are placeholders. */
    private fun show(start: String): NavHostController = compose.showScreens(start) { nav ->
        composable("blank") {}
        composable("main") { mainScreen(nav, onLogout = {}) }
        composable("product/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { productScreen(nav) }
        composable("search") { searchScreen(nav) }
        composable("message_center") { Text("消息中心页") }
        composable("monthly_billing") { Text("月结账单页") }
    }

    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitRoute(nav: NavHostController, route: String): String? {
        compose.waitUntil(5_000) { nav.currentBackStackEntry?.destination?.route == route }
        return nav.currentBackStackEntry?.arguments?.getString("id")
    }

    private fun back(nav: NavHostController) = compose.runOnIdle { nav.popBackStack() }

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
        val nav = show("main")

        awaitText("活动内容加载失败")
        compose.onNodeWithText("重试").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasContentDescription("会员日 机油满减")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("消息").assertExists()
        awaitText("$unread")
        listOf("上门服务", "👥 拼团购", "👑 会员日", "甄选品类").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("月结账单").performClick()
        awaitRoute(nav, "monthly_billing")
        back(nav)

        // Hot products come by sales: the best seller first.
        awaitText("全合成机油 5W-30")
        compose.onNodeWithText("全合成机油 5W-30").performClick()
        assertEquals("501", awaitRoute(nav, "product/{id}"))
        back(nav)

        // A category asks the main screen for the category tab.
        awaitText("柴机油")
        compose.onNodeWithText("柴机油").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("甄选品类").fetchSemanticsNodes().isEmpty() }
        awaitText("全合成机油 0W-20")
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
        val nav = show("main")
        awaitText("分类")
        compose.onNodeWithText("分类").performClick()
        awaitText("批量品类")
        compose.onNodeWithText("批量品类").performClick()
        awaitText("批量商品 1")
        // The product grid is the second lazy list, after the categories.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(50)
        awaitText("批量商品 51")
        compose.onNodeWithText("批量商品 51").performClick()
        assertEquals("9051", awaitRoute(nav, "product/{id}"))
        back(nav)

        awaitText("搜索油品 / 燃料 / 调料")
        compose.onNodeWithText("搜索油品 / 燃料 / 调料").performClick()
        awaitRoute(nav, "search")
    }

    @Test
    fun searchFindsProductsAndTracksKeyword() {
        login()
        val nav = show("search")
        // An empty keyword is not searched: the prompt stays.
        compose.onNodeWithText("搜索").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("输入商品名称或关键词").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("机油")
        compose.onNodeWithText("搜索").performClick()
        awaitText("全合成机油 0W-20")
        compose.onNodeWithText("柴油机油 CK-4 15W-40").assertExists()
        assertTrue(compose.onAllNodesWithText("防冻液 -35℃").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("全合成机油 0W-20").performClick()
        assertEquals("504", awaitRoute(nav, "product/{id}"))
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
        val nav = show("blank")
        compose.runOnIdle { nav.navigate("product/501") }

        awaitText("全合成机油 5W-30")
        awaitText("送货快，机油是正品。")
        listOf(
            "268.00", "长效保护 适合国六车型", "国六适用", "10-49 件", "¥255.00", "50+ 件", "4L/桶",
            "API SP 级全合成配方，换油周期长达一万公里。", "#正品  #送货快",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("1L/瓶").performClick()
        compose.onNodeWithText("75.00").assertExists()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("加入购物车").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "已加入购物车" }
        val row = synchronized(server.lock) { server.cart.rows.single { it.userId == user.id } }
        assertEquals(5012L to 3, row.skuId to row.quantity)
        await("cart badge") { CartBadge.count.value == 3 }
        awaitEvent(user.id, "add_cart") { it["targetId"] == "501" }

        compose.onNodeWithText("联系业务员").performClick()
        awaitRoute(nav, "message_center")
    }
}
