package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.productScreen
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h2000dp")
class CatalogRulesTest : StandInTest() {
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private fun showProduct(id: Long): NavHostController = compose.showScreens("blank") { nav ->
        composable("blank") {}
        composable("product/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { productScreen(nav) }
    }.also { nav -> compose.runOnIdle { nav.navigate("product/$id") } }

    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailSectionsFailAndRetryOnTheirOwn() {
        login()
        server.failNext("api/v2/wxmall/products/501")
        server.failNext("api/v2/yxj/p1/tier-price/501")
        showProduct(501)

        // The product card gates the page; its retry reloads the card only.
        awaitText("商品加载失败")
        compose.onNodeWithText("重试").performClick()
        awaitText("全合成机油 5W-30")
        awaitText("阶梯价加载失败")
        compose.onNodeWithText("重试").performClick()
        awaitText("10-49 件")
    }

    @Test
    fun refusedCartAddToastsAndUnlocksTheButton() {
        login()
        // Out of stock: the stand-in refuses the add.
        showProduct(503)
        awaitText("防冻液 -35℃")
        compose.onNodeWithText("加入购物车").performClick()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("加入失败") == true }
        compose.onNode(hasText("加入购物车") and hasClickAction()).assertIsEnabled()
        assertTrue(synchronized(server.lock) { server.cart.rows.none { it.productId == 503L } })
    }
}
