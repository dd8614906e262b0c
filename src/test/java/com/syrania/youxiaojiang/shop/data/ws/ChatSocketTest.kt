/*
 * Drives ChatWs against the in-process server and checks connection, reconnect backoff, terminal
 * closes, the page hold and service-status frames. In the first test the installed runtime's
 * scheduler records each reconnect delay and queues the reconnect, so the test decides when it
 * runs. The other tests do not install that runtime, so no delays are recorded there. After each
 * test the runtime is restored.
 */
package com.syrania.youxiaojiang.shop.data.ws

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.syrania.youxiaojiang.shop.ShopApplication
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.testing.StandInTest
import com.syrania.youxiaojiang.shop.util.PushManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatSocketTest : StandInTest() {
    /**
     * Every delay handed to the scheduler, in call order; the first test expects exactly two.
     */
    private val delays = CopyOnWriteArrayList<Long>()
    /**
     * Reconnects scheduled but not yet run; a cancel removes its action, so the size shows how
     * many are still due.
     */
    private val pending = CopyOnWriteArrayList<() -> Unit>()

    /** The app's runtime with its clock replaced: reconnects wait for [runPending], not real time. */
    private val runtime = CustomerChatRuntime(
        captureSession = TokenStore::captureSession,
        captureRequestSession = TokenStore::captureRequestSession,
        sessionMatches = TokenStore::matches,
        openSocket = { request, listener -> NetworkModule.okHttp.newWebSocket(request, listener) },
        wsUrl = { NetworkModule.currentWsBase() + "ws/chat?brand=yxj&channel=app" },
        scheduler = object : CustomerChatScheduler {
            // Records and queues instead of waiting, so no real time passes before a reconnect.
            override fun schedule(delayMillis: Long, action: () -> Unit): CustomerChatScheduledTask {
                delays += delayMillis
                pending += action
                return object : CustomerChatScheduledTask {
                    override fun cancel() { pending -= action }
                }
            }
        },
        notify = { id, title, body -> PushManager.notify(ShopApplication.instance, id, title, body) },
    )

    @After
    fun restoreRuntime() = ChatWs.resetRuntimeAfterTest()

    /**
     * Runs the oldest queued reconnect and removes it first, so a backoff it schedules becomes the
     * only entry; it throws if nothing is queued.
     */
    private fun runPending() = pending.removeAt(0).invoke()

    /**
     * Needs both the client status and exactly one open socket on the server for the uid; 10001 is
     * the uid the default login yields.
     */
    private fun awaitConnected(uid: Long = 10001) =
        await("socket open") { ChatWs.status.value == ChatWs.Status.Connected && server.chat.openSockets(uid) == 1 }

    @Test
    fun connectsReconnectsWithBackoffAndStopsOnTerminalCloses() {
        ChatWs.installRuntimeForTest(runtime)
        login()
        ChatWs.startSessionBase()
        awaitConnected()

        // The 1011 close is not terminal, so one reconnect is scheduled.
        server.chat.closeSockets(10001, 1011, "restart")
        await("first backoff") { pending.size == 1 }
        // The reconnect run next then fails and schedules a second backoff.
        server.failNext("ws/chat")
        runPending()
        await("second backoff") { pending.size == 1 }
        // The backoff doubles from 3 000 to 6 000 ms.
        assertEquals(listOf(3_000L, 6_000L), delays)
        runPending()
        awaitConnected()

        // A 4003 close is terminal: status drops to Disconnected and nothing is queued.
        server.chat.closeSockets(10001, 4003, "forbidden")
        await("closed") { ChatWs.status.value == ChatWs.Status.Disconnected }
        // A network signal after a terminal close does not reopen the socket.
        ChatWs.onNetworkAvailable()
        assertEquals(ChatWs.Status.Disconnected, ChatWs.status.value)

        val token = login("13900000002", "pass5678")
        ChatWs.startSessionBase()
        awaitConnected(10002)
        server.accounts.revoke(token)
        await("closed by revocation") { ChatWs.status.value == ChatWs.Status.Disconnected }
        ChatWs.onNetworkAvailable()
        // Only the two earlier backoffs were ever scheduled, so neither the revocation close nor
        // the network signal asked for a reconnect.
        assertEquals(listOf(ChatWs.Status.Disconnected, 2, 0), listOf(ChatWs.status.value, delays.size, pending.size))
    }

    @Test
    fun aChatPageKeepsTheSocketWhenTheBaseSessionEnds() {
        login()
        ChatWs.startSessionBase()
        awaitConnected()
        // The page's hold keeps the socket open when the base session ends, until it is released.
        ChatWs.acquire()

        ChatWs.endSessionBase()
        assertEquals(ChatWs.Status.Connected, ChatWs.status.value)
        ChatWs.release()
    }

    @Test
    fun serviceStatusFramePostsNotificationAndEmits() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val emitted = CopyOnWriteArrayList<Long>()
        // UNDISPATCHED starts collecting at once, before the frame is pushed.
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            ChatWs.serviceStatus.collect { emitted += it }
        }
        login()
        ChatWs.startSessionBase()
        awaitConnected()

        server.chat.pushServiceStatus(10001, 42, "师傅已出发，预计30分钟到达")

        await("service status") { emitted == listOf(42L) }
        // For service status 42 the notification is looked up under id 200_042.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(200_042)
        assertEquals("🛠️ 上门服务进度", shadowOf(notification).contentTitle)
        assertEquals("师傅已出发，预计30分钟到达", shadowOf(notification).contentText)
        collector.cancel()
    }
}
