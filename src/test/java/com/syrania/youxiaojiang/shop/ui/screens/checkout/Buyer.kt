package com.syrania.youxiaojiang.shop.ui.screens.checkout

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.syrania.youxiaojiang.shop.stubs.CartRow
import com.syrania.youxiaojiang.shop.stubs.Order
import com.syrania.youxiaojiang.shop.testing.StandInTest

/** The seed customer of the cart and checkout tests (13700000003), kept apart from the others. */
const val BUYER = 10003L

/** Logs the buyer in with [rows] as the whole cart, unused coupons and no orders placed by tests. */
fun StandInTest.loginBuyer(vararg rows: CartRow) {
    synchronized(server.lock) {
        server.cart.rows.removeAll { it.userId == BUYER }
        server.cart.rows += rows
        server.user.coupons.filter { it.userId == BUYER }.forEach { it.used = false }
        server.checkout.orders.removeAll { it.userId == BUYER && it.idempotencyKey != null }
        server.checkout.loseNextCreateAnswer = false
    }
    login("13700000003", "pass9012")
}

fun row(id: Long, productId: Long, skuId: Long, quantity: Int, selected: Boolean = true) =
    CartRow(id, BUYER, productId, skuId, quantity, selected)

/** The orders the buyer placed through checkout. */
fun StandInTest.placed(): List<Order> =
    synchronized(server.lock) { server.checkout.orders.filter { it.userId == BUYER && it.idempotencyKey != null } }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
