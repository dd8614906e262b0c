package com.syrania.youxiaojiang.shop.util

import com.syrania.youxiaojiang.shop.testing.StandInTest
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackerTest : StandInTest() {
    private val track = "api/v2/track/event"

    private fun received() = synchronized(server.lock) {
        server.app.events.filter { it["userId"] == JsonPrimitive(10001) }
            .map { (it["targetId"] as JsonPrimitive).content.toLong() }
    }

    @Test
    fun batchesAreFlushedAndPutBackWhenTheCallFails() {
        login()
        server.failNext(track)

        // The tenth event flushes the batch at once; the refused batch goes back to the queue.
        (1L..10L).forEach { Tracker.viewProduct(it, "商品$it") }
        await("refused flush") { !server.failing(track) }
        assertTrue(received().isEmpty())
        Tracker.viewProduct(11L, "商品11")

        // Sent with the next flush (at the eleventh event, or at the latest by the 6 s timer).
        await("batch delivered", timeoutMs = 8_000) { received() == (1L..11L).toList() }
    }
}
