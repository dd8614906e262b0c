/*
 * Checks the repurchase tab both with past purchases and with none. A product the customer has
 * bought opens its detail page from its spec button, leaving the tab. A customer with no orders
 * sees an empty state whose button switches to the category tab.
 */
package com.syrania.youxiaojiang.shop.ui.screens.repurchase

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import com.syrania.youxiaojiang.shop.ui.screens.checkout.awaitText
import com.syrania.youxiaojiang.shop.ui.screens.checkout.loginBuyer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class RepurchaseTabScreenTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The tab's title text disappears once the screen navigates away, and then the wait ends.
     */
    private fun leftTheTab() = compose.waitUntil(5_000) { compose.onAllNodesWithText("复购清单").fetchSemanticsNodes().isEmpty() }

    @Test
    fun productsBoughtBeforeOpenTheirDetail() {
        loginBuyer()
        compose.startApp("复购")
        compose.awaitText("柴油机油 CK-4 15W-40")
        // The row counts one past purchase of this product.
        compose.awaitText("买过 1 次")
        compose.tap("选规格")
        leftTheTab()
        compose.awaitText("加入购物车")
        compose.awaitText("柴油机油 CK-4 15W-40")
    }

    @Test
    fun anEmptyListAsksMainForTheCategoryTab() {
        // Orders are one list shared with the order and group-buy areas: this customer is left with none.
        synchronized(server.lock) { server.orders.orders.removeAll { it.userId == 10002L } }
        // This customer's orders were all removed above, so the list is empty.
        login("13900000002", "pass5678")
        compose.startApp("复购")
        compose.awaitText("暂无复购记录")
        // This button leaves the repurchase tab for the category tab.
        compose.tap("去商品页")
        leftTheTab()
        // The category tab opens on its first category.
        compose.awaitText("全合成机油 0W-20")
    }
}
