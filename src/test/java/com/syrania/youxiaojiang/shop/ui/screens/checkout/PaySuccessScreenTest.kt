package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitGone
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class PaySuccessScreenTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /** Checks out the oil from the cart tab, after [taps]. */
    private fun orderTheOil(vararg taps: String) {
        synchronized(server.lock) { server.cart.rows += row(9101, 501, 5011, 1) }
        taps.forEach { compose.tap(it) }
        compose.awaitText("¥268.00 × 1")
        compose.tap("提交订单")
        compose.awaitText("下单成功")
        compose.awaitText("订单号 ${placed().maxOf { it.id }}")
    }

    @Test
    fun orderIdThenTheOrderOrHome() {
        loginBuyer()
        val app = compose.startApp()
        orderTheOil("购物车", "去结算(1)")
        compose.awaitText("为你推荐")

        compose.tap("查看订单")
        compose.awaitText("订单详情")
        // The order sits on main, so Back leads to the main screen rather than to the success page.
        app.back()
        compose.awaitText("我的")
        assertTrue(compose.onAllNodesWithText("下单成功").fetchSemanticsNodes().isEmpty())

        orderTheOil("首页", "购物车", "去结算(1)")
        compose.tap("返回首页")
        compose.awaitGone("下单成功")
        // A fresh main screen, on its home tab.
        compose.awaitText("搜索油品 / 燃料 / 调料")
    }
}
