package com.syrania.youxiaojiang.shop.util

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 行为埋点：内存队列 + 每 6 秒批量上报
 */
object Tracker {
    private data class Event(
        val eventType: String,
        val targetType: String? = null,
        val targetId: Long? = null,
        val targetName: String? = null,
        val keyword: String? = null,
        val stayMs: Long? = null
    )

    private val queue = CopyOnWriteArrayList<Event>()
    private val scope = CoroutineScope(Dispatchers.IO)
    private var started = false

    fun start() {
        // Repeat calls do not start a second timer loop.
        if (started) return
        started = true
        scope.launch {
            while (true) {
                delay(6000)
                flush()
            }
        }
    }

    fun viewProduct(id: Long, name: String? = null) = push(Event("view_product", "product", id, name))
    fun search(keyword: String) = push(Event("search", keyword = keyword))
    fun addCart(id: Long, name: String? = null) = push(Event("add_cart", "product", id, name))
    fun viewCategory(id: Long, name: String? = null) = push(Event("view_category", "category", id, name))
    fun pageStay(pageName: String, ms: Long) {
        // Stays under 500 ms are not reported.
        if (ms < 500) return
        push(Event("page_stay", targetName = pageName, stayMs = ms))
    }
    fun login() = push(Event("login"))
    fun share(targetType: String, id: Long?, name: String?) = push(Event("share", targetType, id, name))
    fun placeOrder(orderId: Long) = push(Event("place_order", "order", orderId))

    private fun push(e: Event) {
        // Events from a logged-out user are dropped, not kept for later.
        if (!TokenStore.isLoggedIn()) return
        synchronized(queue) { queue.add(e) }
        // Ten queued events trigger an extra flush without waiting for the 6-second timer.
        if (queue.size >= 10) scope.launch { flush() }
    }

    private suspend fun flush() {
        // Copy and clear under one lock so the same list is both sent and, on failure, put back, no
        // event pushed meanwhile is lost and concurrent flushes never send one twice; events pushed
        // during the request stay behind it.
        val snapshot = synchronized(queue) { queue.toList().also { queue.clear() } }.ifEmpty { return }
        val body = mapOf(
            "events" to snapshot.map {
                mapOf(
                    "eventType" to it.eventType,
                    "targetType" to it.targetType,
                    "targetId" to it.targetId,
                    "targetName" to it.targetName,
                    "keyword" to it.keyword,
                    "stayMs" to it.stayMs,
                    "brand" to "yxj",
                    "channel" to "android-shop"
                ).filterValues { v -> v != null }
            }
        )
        // Failed batches go back to the front of the queue for the next flush
        runCatching { NetworkModule.trackApi.report(body) }
            .onFailure { synchronized(queue) { queue.addAll(0, snapshot) } }
    }
}
