package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.showScreens
import com.syrania.youxiaojiang.shop.ui.Routes
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class PaySuccessScreenTest : StandInTest() {
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    @Test
    fun orderIdThenTheOrderOrHome() {
        loginBuyer()
        val nav = compose.showScreens(Routes.MAIN) { nav ->
            composable(Routes.MAIN) { Text("首页") }
            composable(Routes.PAY_SUCCESS, listOf(navArgument("orderId") { type = NavType.StringType })) {
                PaySuccessScreen(it.arguments!!.getString("orderId")!!.toLong(), nav)
            }
            composable(Routes.ORDER_DETAIL) { Text("订单详情") }
        }
        compose.runOnUiThread { nav.navigate(Routes.paySuccess(60002)) }
        compose.awaitText("订单号 60002")

        compose.onNodeWithText("查看订单").performClick()
        compose.awaitText("订单详情")
        assertEquals("60002", nav.currentBackStackEntry?.arguments?.getString("id"))
        // The order sits on main, so Back leads home rather than to the success page.
        compose.runOnUiThread { nav.popBackStack() }
        compose.awaitText("首页")
        assertEquals(listOf(Routes.MAIN), nav.currentBackStack.value.mapNotNull { it.destination.route })

        compose.runOnUiThread { nav.navigate(Routes.paySuccess(60002)) }
        compose.onNodeWithText("返回首页").performClick()
        compose.awaitText("首页")
        assertEquals(listOf(Routes.MAIN), nav.currentBackStack.value.mapNotNull { it.destination.route })
    }
}
