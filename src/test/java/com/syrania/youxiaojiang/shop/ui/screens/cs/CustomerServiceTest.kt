/*
 * Runs the customer-service chat and the AI assistant screens and checks what reached the server's
 * message log for session 301. The human-chat test first sends a request directly whose reply is
 * treated as lost. It then sends the same text from the screen and expects the pending request id
 * to be reused, so the message is stored once. It also checks that leaving the chat keeps the
 * app-wide socket connected.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.customerChatSendRequest
import com.syrania.youxiaojiang.shop.data.store.PendingCustomerChatRequestStore
import com.syrania.youxiaojiang.shop.data.ws.ChatWs
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.testing.back
import com.syrania.youxiaojiang.shop.testing.startApp
import com.syrania.youxiaojiang.shop.testing.tap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class CustomerServiceTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val input = hasSetTextAction()
    /**
     * The send button is the clickable node beside the text input.
     */
    private val send = hasClickAction() and hasAnySibling(hasSetTextAction())

    /**
     * Excludes the input, so typed text doesn't count as shown.
     */
    private fun awaitText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text) and !input, 5_000)

    /**
     * Counts session 301 messages by role whose content contains text, so an agent reply quoting
     * the customer counts under service.
     */
    private fun said(role: String, text: String) =
        server.chat.messages.count { it.sessionId == 301L && it.fromRole == role && it.content.contains(text) }

    @Test
    fun humanChat() {
        login()
        val app = compose.startApp("我的", "联系客服")
        await("app-wide socket") { ChatWs.status.value == ChatWs.Status.Connected && server.chat.openSockets(10001) == 1 }
        awaitText("明天上午到货，到货后第一时间为您配送。")

        val stored = server.chat.messages.size
        compose.onNode(input).performTextInput("   ")
        // Blank input is not sent, so the server's message count stays the same.
        compose.onNode(send).performClick()
        compose.waitForIdle()
        assertEquals(stored, server.chat.messages.size)

        // An earlier tap reached the server but its reply was lost; the agent answers over the socket.
        val store = PendingCustomerChatRequestStore(ApplicationProvider.getApplicationContext())
        // prepare registers a pending request for user 10001, session 301 and this text, and
        // sending with its clientRequestId reaches the server directly.
        val earlier = store.prepare(10001, 301, "今天能送到吗")!!
        runBlocking { NetworkModule.chatApi.csSend(customerChatSendRequest("301", "今天能送到吗", earlier.clientRequestId)) }
        awaitText("您好，我是客服小林，已收到您的消息「今天能送到吗」，正在为您处理。")

        // Sending the same text again reuses its request id: shown at once, stored once.
        compose.onNode(input).performTextReplacement("今天能送到吗")
        compose.onNode(send).performClick()
        awaitText("今天能送到吗")
        // Exactly one customer message and one agent reply: the screen's resend matched the
        // pending request instead of adding another.
        assertEquals(listOf(1, 1), listOf(said("customer", "今天能送到吗"), said("service", "今天能送到吗")))

        app.back()
        awaitText("联系客服")
        compose.onNodeWithText("人工客服").assertDoesNotExist()
        // After Back, the status is still Connected with exactly one open socket for the user.
        assertEquals(listOf(ChatWs.Status.Connected, 1), listOf(ChatWs.status.value, server.chat.openSockets(10001)))
        app.close()
    }

    @Test
    fun aiChatAnswersAndHandsOff() {
        login()
        val app = compose.startApp("我的", "AI 助手")
        compose.tap("怎么退货?")
        awaitText("收货后7天内可在「我的订单」中对商品申请售后，选择退货或换货并上传照片即可。")

        compose.onNode(input).performTextInput("我的发票抬头开错了")
        compose.onNode(send).performClick()
        // The invoice question makes the assistant show the 人工客服 handoff, and the question is
        // stored once.
        awaitText("人工客服")
        assertEquals(1, said("customer", "我的发票抬头开错了"))
        app.close()
    }
}
