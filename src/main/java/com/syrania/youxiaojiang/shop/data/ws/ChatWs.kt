/*
 * Keeps one customer chat WebSocket open while a chat page holds a subscription or a logged-in
 * base session is set. It turns incoming frames into Message values on a replayed flow and
 * service-status ids on a separate flow. connect captures the account session, bumps
 * connectionSerial under lock, opens the socket through the swappable CustomerChatRuntime and
 * gives the listener that serial and session. Every callback, send, ping and scheduled retry
 * re-checks the pair before touching shared state. Disconnects pass through handleDisconnect,
 * which may arm one backoff reconnect, while network and foreground events reset the backoff and
 * reconnect at once.
 */
package com.syrania.youxiaojiang.shop.data.ws

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.syrania.youxiaojiang.shop.ShopApplication
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession
import com.syrania.youxiaojiang.shop.data.store.TokenStore
import com.syrania.youxiaojiang.shop.util.PushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Customer WebSocket state machine.
 * Connection changes advance a connection serial while holding lock. Socket
 * callbacks carry the serial and account captured when their socket was opened
 * and only act while both are still current. Transient failures schedule a
 * backoff reconnect; 4001/4003 closes and 401/403 failures mark the session
 * terminal so it is not retried.
 */
object ChatWs {
    /**
     * One chat entry on incoming: from is "me" for local echoes, "system" for notices, or
     * "ai"/"service" for replies; serverId and sessionId stay 0 when the frame carried no positive
     * id.
     */
    data class Message(
        val from: String,
        val text: String,
        val time: Long = System.currentTimeMillis(),
        val serverId: Long = 0,
        val sessionId: Long = 0,
        val msgType: String = "text",
    )

    /**
     * Connecting spans connect's serial bump until onOpen; Connected lasts until a disconnect or
     * invalidation.
     */
    enum class Status { Disconnected, Connecting, Connected }

    /**
     * Guards every connection field below, because socket callbacks run on OkHttp threads and
     * pings and retries run on Dispatchers.IO.
     */
    private val lock = Any()
    private val scope = CoroutineScope(Dispatchers.IO)
    private var ws: WebSocket? = null
    private var pingJob: Job? = null
    private var reconnectJob: CustomerChatScheduledTask? = null
    /**
     * Consecutive failures since the last successful open, disconnect or resetRetry; feeds
     * CustomerChatReconnectPolicy.delayMillis.
     */
    private var failedAttempts = 0L
    /**
     * Count of chat pages between acquire and release; release clamps it at zero, so an extra
     * release cannot make it negative.
     */
    private var pageSubscribers = 0
    /**
     * Session that keeps the socket wanted without any chat page; only counts while its loggedIn
     * is true.
     */
    private var baseSession: CustomerAccountSession? = null
    /**
     * Session the current connectionSerial belongs to; null after invalidation, so callbacks of
     * the closed socket fail isCurrentConnectionLocked.
     */
    private var activeSession: CustomerAccountSession? = null
    /**
     * Session rejected by the server or by a token check; connect, reconnectImmediately and
     * scheduled retries skip it until a different session connects.
     */
    private var terminalSession: CustomerAccountSession? = null
    /**
     * Advanced by every connect and invalidation, so a callback that captured an older value is
     * ignored; nextSerial wraps it from Long.MAX_VALUE to 1.
     */
    private var connectionSerial = 0L
    private var connectivityRegistered = false
    /**
     * Production wiring: the scheduler launches a coroutine in scope that waits delayMs then runs
     * the action, and cancel cancels that coroutine.
     */
    private val defaultRuntime = CustomerChatRuntime(
        captureSession = TokenStore::captureSession,
        captureRequestSession = TokenStore::captureRequestSession,
        sessionMatches = TokenStore::matches,
        openSocket = { request, listener -> NetworkModule.okHttp.newWebSocket(request, listener) },
        wsUrl = { NetworkModule.currentWsBase() + "ws/chat?brand=yxj&channel=app" },
        scheduler = object : CustomerChatScheduler {
            override fun schedule(delayMs: Long, action: () -> Unit): CustomerChatScheduledTask {
                val job = scope.launch {
                    delay(delayMs)
                    action()
                }
                return object : CustomerChatScheduledTask {
                    override fun cancel() = job.cancel()
                }
            }
        },
        notify = { id, title, content -> PushManager.notify(ShopApplication.instance, id, title, content) },
    )
    /**
     * Replaced by installRuntimeForTest and restored by resetRuntimeAfterTest, both under lock.
     */
    private var runtime = defaultRuntime

    private val _status = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()
    /**
     * Replays the last 50 messages to new collectors so a page opened later still sees recent
     * chat; the extra buffer of 64 lets tryEmit succeed without suspending until slow collectors
     * fill it.
     */
    private val _incoming = MutableSharedFlow<Message>(replay = 50, extraBufferCapacity = 64)
    val incoming: SharedFlow<Message> = _incoming.asSharedFlow()
    /**
     * No replay, so a service-status id reaches only collectors active when it arrives.
     */
    private val _serviceStatus = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 16)
    val serviceStatus: SharedFlow<Long> = _serviceStatus.asSharedFlow()

    /**
     * While true, chat replies are still emitted but no notification is posted for them.
     */
    @Volatile
    var csForeground = false
    /**
     * Registers the default-network callback once; if getSystemService returns null or
     * registration throws, connectivityRegistered stays false, so a later call tries again.
     */
    fun initialize(context: Context) {
        synchronized(lock) {
            if (connectivityRegistered) return
            val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
            val registered = runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = onNetworkAvailable()
                })
            }
            registered.onSuccess { connectivityRegistered = true }
        }
    }

    /** Registers a chat page subscriber and returns the previous subscriber count. */
    fun acquire(): Int = synchronized(lock) { pageSubscribers++ }
    /** Releases a page subscriber; the socket closes once no subscriber or base session remains. */
    fun release() {
        // Releasing the last page while a logged-in base session exists keeps the socket.
        val hasSubscribers = synchronized(lock) {
            pageSubscribers = (pageSubscribers - 1).coerceAtLeast(0)
            hasSubscribersLocked()
        }
        if (!hasSubscribers) disconnect()
    }

    /** Keeps a connection open for the logged-in session even without a chat page. */
    fun startSessionBase() {
        // A logged-out capture clears any base session instead of storing it, which may also close
        // the socket.
        val captured = runtime.captureSession()
        if (!captured.loggedIn) { endSessionBase(); return }
        synchronized(lock) { baseSession = captured }
        connect()
    }
    /** Ends the base session; a chat page that still holds a subscription keeps the socket while logged in. */
    fun endSessionBase() {
        // The socket survives only if a page still holds a subscription and the current session is
        // logged in.
        val keep = synchronized(lock) { baseSession = null; hasSubscribersLocked() && runtime.captureSession().loggedIn }
        if (!keep) disconnect()
    }

    fun connect() {
        val captured = runtime.captureSession()
        if (!captured.loggedIn) {
            // Logging out clears the replay cache so the next account cannot see the previous
            // account's messages.
            synchronized(lock) { invalidateConnectionLocked(1000, "logged out", clearReplay = true) }
            return
        }
        val serial = synchronized(lock) {
            // Returns when nothing wants the socket or this session was already rejected, so auth
            // failures are not retried.
            if (!hasSubscribersLocked() || terminalSession == captured) return
            // Makes repeated calls idempotent: an open or opening socket for the same session is
            // kept.
            if (_status.value != Status.Disconnected && activeSession == captured) return
            // Closes any previous socket; replay is cleared only when switching from one session
            // to another, not when reconnecting the same one.
            invalidateConnectionLocked(
                1001,
                "session changed",
                clearReplay = activeSession != null && activeSession != captured,
            )
            reconnectJob?.cancel()
            reconnectJob = null
            connectionSerial = nextSerial(connectionSerial)
            activeSession = captured
            terminalSession = null
            _status.value = Status.Connecting
            connectionSerial
        }
        // The request session is captured separately; if the account changed since the first
        // capture or the token is blank, the session is marked terminal instead of opening with
        // mismatched credentials.
        val authenticated = runtime.captureRequestSession()
        if (authenticated.account != captured || authenticated.bearerToken.isNullOrBlank()) {
            handleTerminalDisconnect(serial, captured)
            return
        }

        val url = runtime.wsUrl()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${authenticated.bearerToken}")
            .build()
        // A throwing openSocket is treated as a transient failure and goes to the backoff path.
        val opened = runCatching { runtime.openSocket(request, listener(serial, captured)) }
        opened.onFailure {
            handleDisconnect(serial, captured, mayReconnect = true, terminal = false)
            return
        }
        val socket = opened.getOrThrow()
        // Another connect or disconnect may have advanced the serial while the socket was opening;
        // the new socket is then closed rather than stored.
        synchronized(lock) {
            if (isCurrentConnectionLocked(serial, captured) && runtime.sessionMatches(captured)) {
                ws = socket
            } else {
                socket.close(1000, "stale session")
            }
        }
    }

    /**
     * Also resets the backoff counter, so the next failure after an explicit disconnect starts
     * from the first delay.
     */
    fun disconnect() {
        synchronized(lock) {
            reconnectJob?.cancel()
            reconnectJob = null
            failedAttempts = 0
            invalidateConnectionLocked(1000, "user disconnect", clearReplay = true)
        }
    }

    /** Reconnects when the default route becomes available. */
    fun onNetworkAvailable() { reconnectImmediately() }

    /** Reconnects when the app returns to the foreground. */
    fun onAppForeground() { reconnectImmediately() }

    /**
     * JSONObject.put can throw JSONException. A send while not Connected, or one refused by the
     * socket, returns silently without an echo.
     */
    @Throws(JSONException::class)
    fun send(text: String) {
        val payload = JSONObject().apply {
            put("type", "msg")
            put("text", text)
            put("from", "customer")
            put("brand", "yxj")
        }
        val delivery = synchronized(lock) {
            val session = activeSession
            if (_status.value != Status.Connected || session == null || !runtime.sessionMatches(session)) {
                return@synchronized null
            }
            val accepted = ws?.send(payload.toString()) == true
            if (accepted) CustomerChatDelivery(connectionSerial, session) else null
        } ?: return
        // The local "me" echo is emitted only if the socket accepted the frame and the same
        // connection is still current after the lock was released.
        deliverIfCurrent(delivery.serial, delivery.session) {
            _incoming.tryEmit(Message(from = "me", text = text))
        }
    }

    /**
     * Each socket gets its own listener bound to the serial and session current when it was
     * opened.
     */
    private fun listener(serial: Long, session: CustomerAccountSession) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (!isCurrentConnectionLocked(serial, session) || !runtime.sessionMatches(session)) {
                    webSocket.close(1000, "stale session")
                    return
                }
                _status.value = Status.Connected
                failedAttempts = 0
                reconnectJob?.cancel()
                reconnectJob = null
                startPingLocked(serial, session)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val current = synchronized(lock) { isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session) }
            if (current) handleMessage(serial, session, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the peer's close code to complete the close handshake, which leads to
            // onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // 1000 ends quietly, 4001 and 4003 mark the session terminal, and any other code such
            // as 1006 schedules a reconnect.
            handleDisconnect(serial, session, mayReconnect = code !in listOf(1000, 4001, 4003), terminal = code == 4001 || code == 4003)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A failure without an HTTP response reports -1 and reconnects; only 401 and 403 stop
            // retries.
            val code = response?.code ?: -1
            handleDisconnect(serial, session, mayReconnect = code != 401 && code != 403, terminal = code == 401 || code == 403)
        }
    }

    private fun handleMessage(serial: Long, session: CustomerAccountSession, text: String) {
        fun deliver(message: Message) = deliverIfCurrent(serial, session) { _incoming.tryEmit(message) }
        try {
            // Unparseable text throws here and is delivered raw by the catch block as a service
            // message.
            val obj = JSONObject(text)
            when (obj.optString("type")) {
                "service_status" -> {
                    val statusText = obj.optString("text")
                    val serviceId = obj.optLong("serviceId")
                    if (statusText.isNotBlank()) {
                        synchronized(lock) {
                            if (isCurrentConnectionLocked(serial, session) && runtime.sessionMatches(session)) {
                                runCatching {
                                    // A notification id of 200_000 plus serviceId mod 90_000 gives
                                    // each service a fixed id; for example serviceId 123456 maps
                                    // to 233456, and non-negative ids stay within 200000 to
                                    // 289999.
                                    runtime.notify(200_000 + (serviceId % 90_000).toInt(), "🛠️ 上门服务进度", statusText.take(120))
                                }
                                _serviceStatus.tryEmit(serviceId)
                            }
                        }
                    }
                    // A status frame with blank text emits nothing.
                    return
                }
                "notice", "system" -> {
                    // Notice text comes from content, falling back to text.
                    val content = obj.optString("content").ifEmpty { obj.optString("text") }
                    if (content.isNotBlank()) deliver(Message(from = "system", text = content))
                    return
                }
                "new-message", "msg", "new_message" -> {
                    val messageObj = obj.optJSONObject("message")
                    // Role lookup order: message.fromRole, then top-level fromRole, then top-level
                    // from, defaulting to "service".
                    val fromRole = messageObj?.optString("fromRole").orEmpty().ifEmpty { obj.optString("fromRole") }
                    val role = fromRole.ifEmpty { obj.optString("from", "service") }
                    val content = messageObj?.optString("content").orEmpty()
                        .ifEmpty { obj.optString("content").ifEmpty { obj.optString("text") } }
                    // A positive nested id wins; otherwise the top-level messageId is used, and 0
                    // when neither is positive.
                    val serverId = messageObj.positiveLong("id").takeIf { it > 0 }
                        ?: obj.positiveLong("messageId")
                    val threadId = messageObj.positiveLong("sessionId").takeIf { it > 0 }
                        ?: obj.positiveLong("sessionId")
                    // Customer-role frames are dropped; the local send path already emitted a "me"
                    // echo.
                    if (content.isBlank() || role == "customer") return
                    synchronized(lock) {
                        if (!isCurrentConnectionLocked(serial, session) || !runtime.sessionMatches(session)) return@synchronized
                        _incoming.tryEmit(
                            Message(
                                from = if (role == "ai") "ai" else "service",
                                text = content,
                                serverId = serverId,
                                sessionId = threadId,
                                msgType = messageObj?.optString("msgType").orEmpty()
                                    .ifBlank { obj.optString("msgType", "text") },
                            ),
                        )
                        // Notification ids come from the clock modulo 100000, so they fall in 0 to
                        // 99999.
                        if (!csForeground) {
                            val title = if (role == "ai") "🤖 油小将智能助理" else "💬 油小将客服回复"
                            val notificationId = (System.currentTimeMillis() % 100000).toInt()
                            runCatching { runtime.notify(notificationId, title, content.take(120)) }
                        }
                    }
                    return
                }
                "pong" -> return
            }
            // Unknown frame types are still shown when they carry non-blank content and a
            // non-customer fromRole; otherwise they are ignored.
            val messageObj = obj.optJSONObject("message")
            val content = messageObj?.optString("content").orEmpty().ifEmpty { obj.optString("content") }
            val role = messageObj?.optString("fromRole").orEmpty().ifEmpty { obj.optString("fromRole") }
            if (content.isNotBlank() && role.isNotEmpty() && role != "customer") {
                val serverId = messageObj.positiveLong("id").takeIf { it > 0 }
                    ?: obj.positiveLong("messageId")
                val threadId = messageObj.positiveLong("sessionId").takeIf { it > 0 }
                    ?: obj.positiveLong("sessionId")
                deliver(Message(if (role == "ai") "ai" else "service", content, serverId = serverId, sessionId = threadId))
            }
        } catch (e: Exception) {
            // Runs for any exception in the branches above, and still passes through
            // deliverIfCurrent.
            deliver(Message(from = "service", text = text))
        }
    }

    /**
     * Accepts numbers or numeric strings and returns 0 for anything missing, null, unparseable or
     * not positive; "12" gives 12, "-3" gives 0, 4.9 gives 4, "abc" gives 0.
     */
    private fun JSONObject?.positiveLong(name: String): Long {
        if (this == null || !has(name) || isNull(name)) return 0L
        val value = when (val raw = opt(name)) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
        return if (value != null && value > 0) value else 0L
    }

    /**
     * Callbacks from stale sockets return at once. activeSession stays set, so
     * reconnectImmediately later invalidates this serial before reconnecting.
     */
    private fun handleDisconnect(serial: Long, session: CustomerAccountSession, mayReconnect: Boolean, terminal: Boolean) {
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session)) return
            ws = null
            stopPingLocked()
            _status.value = Status.Disconnected
            if (terminal) terminalSession = session
            if (mayReconnect) scheduleReconnectLocked(session)
        }
    }

    /**
     * Used when the token check in connect fails; it marks the session terminal and never
     * schedules a retry.
     */
    private fun handleTerminalDisconnect(serial: Long, session: CustomerAccountSession) {
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session)) return
            ws = null
            stopPingLocked()
            terminalSession = session
            _status.value = Status.Disconnected
        }
    }

    /**
     * Skips when nothing needs the socket, the session is terminal, or the same session is already
     * connected or connecting. Otherwise it clears the backoff and any leftover connection, then
     * calls connect outside the lock.
     */
    private fun reconnectImmediately() {
        val shouldConnect = synchronized(lock) {
            val session = runtime.captureSession()
            if (!hasSubscribersLocked() || !session.loggedIn || terminalSession == session) return@synchronized false
            if ((_status.value == Status.Connected || _status.value == Status.Connecting) && activeSession == session) {
                return@synchronized false
            }
            reconnectJob?.cancel()
            reconnectJob = null
            failedAttempts = 0
            if (activeSession != null || _status.value != Status.Disconnected) {
                // Replay is cleared only if the account differs from the one that was active.
                invalidateConnectionLocked(1001, "connection refresh", clearReplay = activeSession != session)
            }
            true
        }
        if (shouldConnect) connect()
    }

    private fun scheduleReconnectLocked(session: CustomerAccountSession) {
        // Only one retry can be pending, and none is armed once pages and base session are gone or
        // the account has changed.
        if (reconnectJob != null || !hasSubscribersLocked() || !runtime.sessionMatches(session)) return
        // Saturating increment so the failure counter never overflows.
        if (failedAttempts != Long.MAX_VALUE) failedAttempts += 1
        // The counter is incremented before the lookup, so the first failure asks the policy for
        // attempt 1.
        val delayMs = CustomerChatReconnectPolicy.delayMillis(failedAttempts)
        reconnectJob = runtime.scheduler.schedule(delayMs) {
            // When the timer fires, it connects only if the state is still Disconnected, so a
            // connect made in the meantime is not replaced.
            val shouldConnect = synchronized(lock) {
                reconnectJob = null
                hasSubscribersLocked() && runtime.sessionMatches(session) &&
                    terminalSession != session && _status.value == Status.Disconnected
            }
            if (shouldConnect) connect()
        }
    }

    private fun startPingLocked(serial: Long, session: CustomerAccountSession) {
        stopPingLocked()
        // Sends a ping every 12 seconds; the loop ends itself once its serial or session is no
        // longer current or the state leaves Connected.
        pingJob = scope.launch {
            while (true) {
                delay(12_000)
                val active = synchronized(lock) {
                    isCurrentConnectionLocked(serial, session) &&
                        _status.value == Status.Connected && runtime.sessionMatches(session)
                }
                if (!active) break
                // ws can be null between onOpen and the assignment in connect, in which case this
                // tick sends nothing.
                synchronized(lock) { ws?.send("""{"type":"ping"}""") }
            }
        }
    }

    private fun stopPingLocked() {
        pingJob?.cancel()
        pingJob = null
    }

    /**
     * The action runs inside the lock, so an emission cannot interleave with an invalidation that
     * clears the replay cache.
     */
    private fun deliverIfCurrent(serial: Long, session: CustomerAccountSession, action: () -> Unit) {
        synchronized(lock) {
            if (!isCurrentConnectionLocked(serial, session) || !runtime.sessionMatches(session)) return
            action()
        }
    }

    private fun invalidateConnectionLocked(closeCode: Int, reason: String, clearReplay: Boolean) {
        // The serial advances before close so callbacks triggered by this close see a stale serial
        // and are ignored.
        connectionSerial = nextSerial(connectionSerial)
        stopPingLocked()
        ws?.close(closeCode, reason)
        ws = null
        activeSession = null
        _status.value = Status.Disconnected
        if (clearReplay) clearReplayLocked()
    }

    private fun isCurrentConnectionLocked(serial: Long, session: CustomerAccountSession): Boolean =
        connectionSerial == serial && activeSession == session

    /**
     * A base session counts only while its loggedIn flag is true.
     */
    private fun hasSubscribersLocked(): Boolean = pageSubscribers > 0 || baseSession?.loggedIn == true

    /**
     * Resets only the counter; a retry already scheduled keeps its delay.
     */
    fun resetRetry() {
        synchronized(lock) { failedAttempts = 0 }
    }

    private fun clearReplayLocked() = _incoming.resetReplayCache()

    /**
     * Wraps to 1 rather than Long.MIN_VALUE, so serials stay positive and never return to the
     * initial 0.
     */
    private fun nextSerial(current: Long): Long = if (current == Long.MAX_VALUE) 1L else current + 1L

    /**
     * Tears down the current connection and all counters before swapping in the test runtime, so
     * no callback from the previous runtime stays current.
     */
    internal fun installRuntimeForTest(testRuntime: CustomerChatRuntime) {
        synchronized(lock) {
            invalidateConnectionLocked(1000, "test reset", clearReplay = true)
            reconnectJob?.cancel()
            reconnectJob = null
            pageSubscribers = 0
            baseSession = null
            failedAttempts = 0
            terminalSession = null
            runtime = testRuntime
        }
    }

    /**
     * Performs the same teardown, then restores defaultRuntime.
     */
    internal fun resetRuntimeAfterTest() {
        synchronized(lock) {
            invalidateConnectionLocked(1000, "test complete", clearReplay = true)
            reconnectJob?.cancel()
            reconnectJob = null
            pageSubscribers = 0
            baseSession = null
            failedAttempts = 0
            terminalSession = null
            runtime = defaultRuntime
        }
    }
}
