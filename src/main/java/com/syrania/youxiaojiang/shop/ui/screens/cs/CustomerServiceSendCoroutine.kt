/*
 * Sends one customer-service message. It scrolls to the newest message, creates a chat session if
 * none is stored, and records a pending request before posting the text with that request's client
 * id. Outcomes and errors appear as entries appended to the shared messages list, and each return
 * path sets sending back to false. The message is shown as the user's own only when the store
 * clears a matching pending record.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.customerChatSendRequest
import com.syrania.youxiaojiang.shop.data.api.customerChatSessionRequest
import com.syrania.youxiaojiang.shop.data.store.PendingCustomerChatRequestStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs

internal class CustomerServiceSendCoroutine(
    private val messages: SnapshotStateList<ChatWs.Message>,
    private val listState: LazyListState,
    private val pendingRequestStore: PendingCustomerChatRequestStore,
    private val userId: Long,
    private val text: String,
    private val sessionId: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val input: MutableState<String>
) {
    suspend fun send() {
        // The size check stops a scroll to index -1 on an empty list.
        if (messages.size > 0) {
            listState.animateScrollToItem(messages.size - 1)
        }

        // A session is requested only when none is stored. A failed call leaves the id empty, and
        // a null result is stored as an empty string, so both cases are caught by the next check.
        if (sessionId.value.isEmpty()) {
            runCatching {
                exactChatSessionIdText(NetworkModule.chatApi.csSession(customerChatSessionRequest("yxj")))
            }.onSuccess { sessionId.value = it ?: "" }
        }

        if (sessionId.value.isEmpty()) {
            messages.add(ChatWs.Message(from = "system", text = "会话建立失败，请稍后重试"))
            sending.value = false
            return
        }

        // The id is kept as text, but the pending store keys by Long, so a non-numeric id such as
        // "abc" stops the send here.
        val customerSessionId = sessionId.value.toLongOrNull() ?: run {
            messages.add(ChatWs.Message(from = "system", text = "会话编号无效，请刷新后重试"))
            sending.value = false
            return
        }
        // A null from prepare means no local record exists, so nothing is posted.
        val pendingRequest = pendingRequestStore.prepare(
            userId = userId,
            sessionId = customerSessionId,
            content = text
        ) ?: run {
            messages.add(ChatWs.Message(from = "system", text = "无法安全保存发送记录，请稍后重试"))
            sending.value = false
            return
        }
        // The request carries the text form of sessionId, while customerSessionId is used only for
        // the store.
        runCatching {
            NetworkModule.chatApi.csSend(
                customerChatSendRequest(
                    sessionId = sessionId.value,
                    content = text,
                    clientRequestId = pendingRequest.clientRequestId
                )
            )
        }.onSuccess {
            // Only a record that still matches this request counts as confirmed
            val cleared = pendingRequestStore.clearIfMatches(
                userId = userId,
                sessionId = customerSessionId,
                clientRequestId = pendingRequest.clientRequestId
            )
            if (cleared) {
                // The input is cleared only if its trimmed value still equals the sent text, so
                // anything typed meanwhile is kept.
                if (input.value.trim() == text) {
                    input.value = ""
                }
                messages.add(ChatWs.Message(from = "me", text = text))
            } else {
                // The call returned, but no matching record was cleared, so the text is not shown
                // as sent and the input is left unchanged.
                messages.add(
                    ChatWs.Message(
                        from = "system",
                        text = "消息已提交，本机仍在核对发送结果；请保留内容并再次发送，系统不会重复发送"
                    )
                )
            }
        }.onFailure {
            // On failure, the pending record stays in the store and the input keeps its text.
            messages.add(ChatWs.Message(from = "system", text = "消息发送失败，请检查网络后重试"))
        }
        // This line is reached after both success and failure of the send call.
        sending.value = false
    }
}
