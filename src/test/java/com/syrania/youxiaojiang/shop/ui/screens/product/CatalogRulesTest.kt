/*
 * Checks two failure paths on the product page reached from the category tab. A failed product
 * request and a failed tier-price request each show their own error with its own retry. When the
 * server refuses an add to cart, the screen toasts, enables the button again and leaves the cart
 * unchanged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitText
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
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
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** Opens the product [title] from its [category] on the category tab. */
    private fun showProduct(category: String, title: String) = compose.startApp("分类", category, title)

    @Test
    fun detailSectionsFailAndRetryOnTheirOwn() {
        login()
        // Both requests fail once; the tier-price error is only seen after the card's retry
        // succeeds.
        server.failNext("api/v2/wxmall/products/501")
        server.failNext("api/v2/yxj/p1/tier-price/501")
        showProduct("润滑油", "全合成机油 5W-30")

        // The product card gates the page; its retry reloads the card only.
        compose.awaitText("商品加载失败")
        compose.tap("重试")
        compose.awaitText("全合成机油 5W-30")
        compose.awaitText("阶梯价加载失败")
        compose.tap("重试")
        compose.awaitText("10-49 件")
    }

    @Test
    fun refusedCartAddToastsAndUnlocksTheButton() {
        login()
        // Out of stock: the stand-in refuses the add.
        showProduct("养护品", "防冻液 -35℃")
        compose.awaitText("防冻液 -35℃")
        compose.tap("加入购物车")
        // Only the prefix is fixed, because the text after "加入失败" can vary.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("加入失败") == true }
        // After the refusal the add button must be clickable again, not stuck in a busy state.
        compose.onNode(hasText("加入购物车") and hasClickAction()).assertIsEnabled()
        // No cart row for product 503 may exist for any user.
        assertTrue(synchronized(server.lock) { server.cart.rows.none { it.productId == 503L } })
    }
}
