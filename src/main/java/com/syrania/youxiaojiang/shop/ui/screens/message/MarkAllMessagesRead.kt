/*
 * Asks the server to mark every message read. On a valid acknowledgement it sets isRead on each
 * locally held message, shows a toast and clears the unread badge, and any failure shows an error
 * toast instead.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.YxjMessage
import com.syrania.youxiaojiang.shop.data.store.UnreadBadge
import java.util.concurrent.CancellationException

internal suspend fun markAllMessagesRead(context: Context, messagesState: MutableState<List<YxjMessage>>) {
    try {
        val ack = NetworkModule.yxjP1Api.markAllRead()
        check(validMessageReadAllAck(ack)) { "服务端返回格式异常" }
        messagesState.value = messagesState.value.map { it.copy(isRead = true) }
        Toast.makeText(context, "已全部已读", Toast.LENGTH_SHORT).show()
        // 清除未读角标
        UnreadBadge.clear()
    } catch (e: Exception) {
        // Cancellation is rethrown so that coroutine cancellation is not swallowed as a failure
        // toast.
        if (e is CancellationException) throw e
        Toast.makeText(context, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
