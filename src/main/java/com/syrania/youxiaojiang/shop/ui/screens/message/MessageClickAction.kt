/*
 * Handles a tap on one message by marking it read on the server when needed, then navigating to
 * what the message refers to. The read request runs in a coroutine, but navigation happens right
 * away in the same call and does not wait for it. markingIds holds the IDs of requests still in
 * flight, so repeated taps send at most one request per message at a time.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.ui.Routes

import kotlinx.coroutines.launch

internal class MessageClickAction(
    private val msg: com.syrania.youxiaojiang.shop.data.model.YxjMessage,
    private val markReadScope: kotlinx.coroutines.CoroutineScope,
    private val navController: NavController,
    private val markingIds: MutableState<Set<Long>>,
    private val messages: MutableState<List<com.syrania.youxiaojiang.shop.data.model.YxjMessage>>,
    private val ctx: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        // Skip messages that are already read or whose mark-read request is still in flight
        if (!msg.isRead && !markingIds.value.contains(msg.id)) {
            // The ID is added before launching, so a second tap that arrives before the response
            // skips the request.
            markingIds.value = markingIds.value + msg.id
            markReadScope.launch {
                runCatching {
                    val ack = NetworkModule.yxjP1Api.markRead(msg.id)
                    // A reply that fails validation is turned into an exception, so it takes the
                    // same failure path as a network error.
                    if (!validMessageReadAck(ack)) error("服务端返回格式异常")
                }.onSuccess {
                    messages.value = messages.value.map {
                        if (it.id == msg.id) it.copy(isRead = true) else it
                    }
                    // The local flag and the unread badge change only after the server confirms
                    // the change.
                    com.syrania.youxiaojiang.shop.data.store.UnreadBadge.inc(-1)
                }.onFailure {
                    android.widget.Toast.makeText(
                        ctx,
                        it.message?.takeIf { msg -> msg.isNotBlank() } ?: "已读状态同步失败",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                // This runs after both success and failure, so a failed message can be tapped
                // again to retry.
                markingIds.value = markingIds.value - msg.id
            }
        }
        val refId = msg.refId
        // A product or order message with a null refId does not navigate, and unknown types are
        // ignored.
        when (msg.refType) {
            "product" -> refId?.let { navController.navigate(Routes.productDetail(it)) }
            "order" -> refId?.let { navController.navigate(Routes.orderDetail(it)) }
            "refund", "aftersale" -> navController.navigate("aftersales")
            else -> {}
        }
    }
}
