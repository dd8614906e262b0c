/*
 * Checks three stores that keep an unconfirmed submission in SharedPreferences under Robolectric.
 * A pending order is keyed by user, an after-sale request by user and order item, and a chat
 * request by user, conversation and text, with an expiry. Each test covers refused input, reuse of
 * the stored entry, and clearing only when the given key matches.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import com.syrania.youxiaojiang.shop.data.model.PendingOrderSubmission
import java.math.BigDecimal
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pendingOrderIsPerUserAndMigratesTheLegacyEntry() {
        val store = PendingOrderSubmissionStore(context)
        val order = PendingOrderSubmission(
            userId = 9, idempotencyKey = "order-key-0001", addressId = 3, userCouponId = null,
            remark = "", deliveryType = "express", quoteToken = "q", quoteRevision = "a".repeat(64),
            createdAtEpochMillis = 1L,
        )
        // Both saves return false: a key as short as "short" and a quoteRevision that is not hex
        // are each refused.
        assertFalse(store.save(order.copy(idempotencyKey = "short")))
        assertFalse(store.save(order.copy(quoteRevision = "not-hex")))
        // Writes the order straight into the single "pending" entry, bypassing save, so the loads
        // below must find it there.
        context.getSharedPreferences("yxj_pending_order_submission", Context.MODE_PRIVATE).edit()
            .putString("pending", com.google.gson.Gson().toJson(order)).commit()
        // The entry belongs to user 9, so another user's load returns null even though the entry
        // exists.
        assertNull(store.load(10))
        assertEquals(order, store.load(9))
        assertEquals("order-key-0001", store.load(9)!!.toRequest().idempotencyKey)

        // A different key leaves the entry in place; only the stored key clears it.
        store.clearIfMatches(9, "other-key-0001")
        assertNotNull(store.load(9))
        store.clearIfMatches(9, "order-key-0001")
        assertNull(store.load(9))

        // An entry that lacks its key and quote token is refused, not a crash.
        context.getSharedPreferences("yxj_pending_order_submission", Context.MODE_PRIVATE).edit()
            .putString("pending_11", """{"userId":11,"quoteRevision":"${"a".repeat(64)}"}""").commit()
        assertNull(store.load(11))
    }

    @Test
    fun afterSaleKeepsOneKeyPerItemAndRefusesAChangedRequest() {
        var keys = 0
        // The generator counts up, so each key the store draws is visible: the first is
        // "after-sale-key-1".
        val store = PendingAfterSaleSubmissionStore(
            SharedPreferencesAfterSaleSubmissionStorage(context),
        ) { "after-sale-key-${++keys}" }
        val body = CustomerAfterSaleApplyBody(
            orderItemId = 21, quantity = 1, amount = BigDecimal("12.50"), type = "refund",
            reason = "破损", description = "", images = listOf("https://img/1.jpg"),
        )
        val first = store.prepare(4, body)!!
        // An equal body returns the same entry and draws no new key.
        assertEquals(first, store.prepare(4, body.copy(images = listOf("https://img/1.jpg"))))
        // A changed reason for the same item is refused while the first request is unconfirmed.
        assertNull(store.prepare(4, body.copy(reason = "少件")))
        assertTrue(store.hasUnconfirmedDifferentRequest(4, body.copy(quantity = 2)))
        // This call returns null with both the item and a three-decimal amount changed.
        assertNull(store.prepare(4, body.copy(amount = BigDecimal("1.234"), orderItemId = 22)))
        assertNull(store.load(5, 21))

        assertFalse(store.clearIfMatches(4, 21, "after-sale-key-9"))
        assertTrue(store.clearIfMatches(4, 21, first.idempotencyKey))
        // The counter gives key 2 here, which shows that none of the calls from the second prepare
        // to this point drew a key.
        assertEquals("after-sale-key-2", store.prepare(4, body)!!.idempotencyKey)
    }

    @Test
    fun chatRequestsReuseTheirIdUntilTheyExpire() {
        // A mutable clock read by the store, so the test can move time past the expiry.
        var now = 1_000_000L
        val store = PendingCustomerChatRequestStore(
            storage = SharedPreferencesCustomerChatRequestStorage(context),
            newRequestId = { UUID.randomUUID().toString() },
            nowEpochMillis = { now },
            maxEntries = 2,
        )
        val sent = store.prepare(3, 8, " 你好 ")!!
        // Surrounding spaces do not make a new request: " 你好 " and "你好" share one id.
        assertEquals(sent.clientRequestId, store.prepare(3, 8, "你好")!!.clientRequestId)
        assertNull(store.prepare(3, 8, "   "))
        // A second conversation takes the second of the two slots set by maxEntries.
        assertNotNull(store.prepare(3, 9, "你好"))
        assertNull("full: an older pending request is never evicted", store.prepare(3, 8, "再见"))

        // One millisecond past the expiry, the stored request no longer loads, and prepare issues
        // a new id.
        now += DEFAULT_CUSTOMER_CHAT_REQUEST_TTL_MILLIS + 1
        assertNull(store.load(3, 8, "你好"))
        val resent = store.prepare(3, 8, "你好")!!
        assertTrue(resent.clientRequestId != sent.clientRequestId)
        assertTrue(store.clearIfMatches(3, 8, resent.clientRequestId))
        assertNull(store.load(3, 8, "你好"))
    }
}
