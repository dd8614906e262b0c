/*
 * Drives the cart tab through the whole app and checks each quantity, selection and removal both
 * on screen and in the server's cart rows. Every control tap goes through tap, which waits until
 * the select-all control is enabled again, so the next assertion sees the reloaded cart. The
 * second test changes the server cart behind the screen to show that a change made against a stale
 * revision is refused and the cart reloads.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.awaitToast
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.ui.screens.checkout.BUYER
import com.syrania.youxiaojiang.shop.ui.screens.checkout.awaitText
import com.syrania.youxiaojiang.shop.ui.screens.checkout.loginBuyer
import com.syrania.youxiaojiang.shop.ui.screens.checkout.row
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** On a phone-sized screen, so both cart rows are in view. */
@Config(qualifiers = "w360dp-h800dp")
@OptIn(ExperimentalTestApi::class)
class CartTabScreenTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val oil = "全合成机油 5W-30"
    private val diesel = "柴油机油 CK-4 15W-40"

    /**
     * Waits for the oil row first, so settled checks the controls of a loaded cart.
     */
    private fun showCart() = compose.startApp("购物车").also { compose.awaitText(oil); settled() }

    /** The cart controls are enabled again once a change and its reload are done. */
    private fun settled() = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithContentDescription("全选").assertIsEnabled() }.isSuccess
    }

    private fun tap(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        settled()
    }

    /**
     * Reads under server.lock, the lock the tests also take when editing rows, and flattens each
     * of the buyer's rows to id, quantity and selected as 1 or 0 for list comparison.
     */
    private fun cartOnServer() = synchronized(server.lock) {
        server.cart.rows.filter { it.userId == BUYER }.map { listOf(it.id, it.quantity.toLong(), if (it.selected) 1L else 0L) }
    }

    @Test
    fun quantitySelectionTotalRemoveAndCheckout() {
        loginBuyer(row(9101, 501, 5011, 1), row(9102, 502, 5021, 2, selected = false))
        showCart()
        compose.onNodeWithContentDescription("减少$oil").assertIsNotEnabled()

        tap("增加$oil")
        // Raising the oil from 1 to 2 doubles its 268.00 price to 536.00.
        compose.awaitText("536.00")
        tap("减少$oil")
        compose.awaitText("去结算(1)")
        // Back at quantity 1, the server holds both rows as seeded, with diesel still unselected.
        assertEquals(listOf(listOf(9101L, 1L, 1L), listOf(9102L, 2L, 0L)), cartOnServer())

        tap("选择$diesel")
        // Selecting the two diesel units adds them to the total: 268.00 + 2 × 560.00 = 1388.00.
        compose.awaitText("1388.00")
        tap("全选")
        // Both lines were selected, so select-all now clears them, and checkout with nothing
        // selected toasts and stays off the confirm-order screen.
        compose.awaitText("去结算(0)")
        compose.onNodeWithText("去结算(0)").performClick()
        compose.awaitToast("请先选择要结算的商品")
        assertTrue(compose.onAllNodesWithText("确认订单").fetchSemanticsNodes().isEmpty())
        tap("全选")
        compose.awaitText("去结算(2)")

        tap("删除$diesel")
        compose.awaitText("去结算(1)")
        assertEquals(listOf(listOf(9101L, 1L, 1L)), cartOnServer())
        compose.onNodeWithText("去结算(1)").performClick()
        compose.awaitText("确认订单")
    }

    @Test
    fun aSelectionAgainstAnOlderRevisionIsRefusedAndTheCartReloads() {
        loginBuyer(row(9101, 501, 5011, 1))
        showCart()
        // Another device changes the cart: the revision the screen holds is now stale.
        synchronized(server.lock) { server.cart.rows.first { it.id == 9101L }.quantity = 4 }

        tap("选择$oil")
        compose.awaitToast("购物车已变化，请刷新后重试")
        // The reload shows the server's quantity, 4 × 268.00 = 1072.00, and the refused tap leaves
        // the row's selection unchanged on the server.
        compose.awaitText("1072.00")
        assertEquals(listOf(listOf(9101L, 4L, 1L)), cartOnServer())
    }
}
