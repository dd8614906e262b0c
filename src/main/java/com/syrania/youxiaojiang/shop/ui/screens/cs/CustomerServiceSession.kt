package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.customerChatSessionRequest
import com.syrania.youxiaojiang.shop.data.ws.ChatTimelineReconciler
import com.syrania.youxiaojiang.shop.data.ws.ChatWs

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** 收集实时客服消息，再读服务端历史重置时间线。 */
internal suspend fun CoroutineScope.loadCustomerServiceSession(
    messages: SnapshotStateList<ChatWs.Message>,
    timeline: ChatTimelineReconciler,
    listState: LazyListState,
    sessionId: MutableState<String>,
    screenNotice: MutableState<String?>,
) {
    // UNDISPATCHED runs the collector up to its first suspension right away, so realtime
    // collection begins before the history request. Scrolls run in their own child coroutines: a
    // later scroll (a send, a reconnect catch-up) interrupts an earlier one with a cancellation,
    // which must not end the collector or the loader.
    val collector = launch(start = CoroutineStart.UNDISPATCHED) {
        ChatWs.incoming.collect { message -> timeline.onRealtime(message).forEach { messages += it; launch { listState.animateScrollToItem(messages.lastIndex) } } }
    }
    var history = emptyList<ChatWs.Message>(); var failed = false
    try {
        val session = NetworkModule.chatApi.csSession(customerChatSessionRequest("yxj"))
        // A missing id becomes empty, which skips the history request.
        sessionId.value = exactChatSessionIdText(session) ?: ""
        history = if (sessionId.value.isEmpty()) emptyList()
            else NetworkModule.chatApi.csMessages(sessionId.value).mapNotNull { historyMessage(it) }
    } catch (error: Throwable) { if (error is CancellationException) throw error; failed = true }
    // Runs on failure too; the snapshot replaces the whole list, and a non-numeric id passes 0.
    messages.clear(); messages += timeline.installSnapshot(history, sessionId.value.toLongOrNull() ?: 0L)
    screenNotice.value = if (failed) "客服消息读取失败，请稍后重试" else null
    if (messages.isNotEmpty()) launch { listState.animateScrollToItem(messages.lastIndex) }
    // Suspends until the collector ends.
    collector.join()
}
