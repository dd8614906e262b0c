package com.syrania.youxiaojiang.shop.data.ws

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.CustomerAuthenticatedRequest
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Injectable production dependencies for customer transport.
 */
data class CustomerChatRuntime(
    val captureSession: () -> CustomerAccountSession,
    val captureRequestSession: () -> CustomerAuthenticatedRequest,
    val sessionMatches: (CustomerAccountSession) -> Boolean,
    val openSocket: (Request, WebSocketListener) -> WebSocket,
    val wsUrl: () -> String,
    val scheduler: CustomerChatScheduler,
    val notify: (notificationId: Int, title: String, body: String) -> Unit,
)
