/*
 * Replaces ChatWs's runtime with fakes for the socket and the clock. The socket factory records
 * each listener, and the scheduler records each delay without running the action. A test can then
 * fire socket callbacks by hand and see whether a new socket was opened or a reconnect was
 * scheduled.
 */
package com.syrania.youxiaojiang.shop.data.ws

import com.syrania.youxiaojiang.shop.data.store.TokenStore
import java.io.IOException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A refused handshake (401/403) is terminal: checked with the socket and the clock replaced. */
@RunWith(RobolectricTestRunner::class)
class ChatReconnectRulesTest {
    /**
     * Each delay the chat asked to wait; the actions are dropped, so nothing scheduled ever runs.
     */
    private val delays = mutableListOf<Long>()
    /**
     * One listener is added per opened socket, so its size counts connection attempts.
     */
    private val listeners = mutableListOf<WebSocketListener>()
    private val request = Request.Builder().url("http://localhost/ws/chat").build()
    /**
     * A socket that accepts every send and close and does nothing.
     */
    private val socket = object : WebSocket {
        override fun request() = request
        override fun queueSize() = 0L
        override fun send(text: String) = true
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    @Before
    fun install() {
        // A login is saved before the runtime is installed, so captureSession sees a logged-in
        // user.
        TokenStore.saveLogin("chat-token", 5L, null, null, null, null)
        ChatWs.installRuntimeForTest(
            CustomerChatRuntime(
                captureSession = TokenStore::captureSession,
                captureRequestSession = TokenStore::captureRequestSession,
                sessionMatches = TokenStore::matches,
                openSocket = { _, listener -> listeners += listener; socket },
                wsUrl = { "ws://localhost/ws/chat" },
                scheduler = object : CustomerChatScheduler {
                    override fun schedule(delayMillis: Long, action: () -> Unit): CustomerChatScheduledTask {
                        delays += delayMillis
                        return object : CustomerChatScheduledTask {
                            override fun cancel() {}
                        }
                    }
                },
                notify = { _, _, _ -> },
            )
        )
    }

    @After
    fun reset() {
        // Restores the runtime so the fakes do not leak into other tests.
        ChatWs.resetRuntimeAfterTest()
    }

    /**
     * A handshake response with the given status code, passed to onFailure as the server's answer.
     */
    private fun handshake(code: Int) = Response.Builder()
        .request(request).protocol(Protocol.HTTP_1_1).code(code).message("").build()

    @Test
    fun aRefusedHandshakeIsTerminal() {
        ChatWs.startSessionBase()
        listeners.last().onFailure(socket, IOException("refused"), handshake(403))
        // Even a network-available signal after the refusal must not reconnect.
        ChatWs.onNetworkAvailable()
        // Only the first socket was ever opened, and no retry delay was asked for.
        assertEquals(1, listeners.size)
        assertEquals(emptyList<Long>(), delays)
    }
}
