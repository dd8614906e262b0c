package com.syrania.youxiaojiang.shop.ui.screens.repurchase

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.composable
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.screens.checkout.awaitText
import com.syrania.youxiaojiang.shop.ui.screens.checkout.loginBuyer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class RepurchaseTabScreenTest : StandInTest() {
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private fun showTab() = compose.showScreens(Routes.MAIN) { nav ->
        composable(Routes.MAIN) { RepurchaseTabScreen(nav) }
        composable(Routes.PRODUCT_DETAIL) { Text("商品详情") }
    }

    @Test
    fun productsBoughtBeforeOpenTheirDetail() {
        loginBuyer()
        val nav = showTab()
        compose.awaitText("柴油机油 CK-4 15W-40")
        compose.awaitText("买过 1 次")
        compose.onNodeWithText("选规格").performClick()
        compose.awaitText("商品详情")
        assertEquals("502", nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test
    fun anEmptyListAsksMainForTheCategoryTab() {
        // Orders are one list shared with the order and group-buy areas: this customer is left with none.
        synchronized(server.lock) { server.orders.orders.removeAll { it.userId == 10002L } }
        login("13900000002", "pass5678")
        val nav = showTab()
        compose.awaitText("暂无复购记录")
        compose.onNodeWithText("去商品页").performClick()
        assertEquals("category", nav.getBackStackEntry(Routes.MAIN).savedStateHandle.get<String>("jumpTab"))
    }
}
