// Stand-in for the app's backend, for tests and local runs: not the real server.
// Customer-service chat: the session, its history, sending (an agent answers over the socket),
// and the chat WebSocket (bearer auth, ping/pong, service_status pushes).
package com.syrania.youxiaojiang.shop.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

@Serializable
class ChatSession(val id: Long, val userId: Long, val brand: String = "yxj", val target: String = "merchant")

@Serializable
class ChatMessage(
    val id: Long,
    val sessionId: Long,
    val fromRole: String,
    val content: String,
    val msgType: String = "text",
    val createTime: String,
    val clientRequestId: String? = null,
)

@Serializable
class ChatSeed(val agentName: String, val sessions: List<ChatSession>, val messages: List<ChatMessage>)

class ChatArea(private val server: StandInServer) {
    private val seed: ChatSeed = server.section("chat")
    val sessions = seed.sessions.toMutableList()
    val messages = seed.messages.toMutableList()

    private class Peer(val userId: Long, val token: String)

    /** Open sockets and whose they are. */
    private val sockets = mutableMapOf<WebSocket, Peer>()

    init {
        server.post("api/v2/chat/session") { call ->
            val brand = call.text("brand") ?: "yxj"
            val target = call.text("target") ?: "merchant"
            if (brand != "yxj" || target != "merchant") fail(400, "不支持的客服会话")
            val session = sessions.find { it.userId == call.me.id && it.brand == brand && it.target == target }
                ?: ChatSession((sessions.maxOfOrNull { it.id } ?: 0L) + 1, call.me.id, brand, target)
                    .also { sessions += it }
            buildJsonObject { put("id", session.id); put("idText", session.id.toString()) }
        }
        server.get("api/v2/chat/messages") { call ->
            val session = ownSession(call, call.query("sessionId"))
            JsonArray(messages.filter { it.sessionId == session.id }.map(::messageJson))
        }
        server.post("api/v2/chat/send") { call ->
            val session = ownSession(call, call.text("sessionId"))
            val content = call.text("content")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2000 }
                ?: fail(400, "消息内容不能为空")
            if (call.text("msgType") != "text") fail(400, "仅支持文本消息")
            val requestId = call.text("clientRequestId")?.takeIf { it.isNotBlank() } ?: fail(400, "缺少请求编号")
            // A retried request gets the message it already created, and no second answer.
            val earlier = messages.find { it.sessionId == session.id && it.clientRequestId == requestId }
            if (earlier != null) return@post messageJson(earlier)
            val sent = add(session, "customer", content, requestId)
            val answer = add(session, "service", "您好，我是客服${seed.agentName}，已收到您的消息「${content.take(40)}」，正在为您处理。")
            send(session.userId, buildJsonObject { put("type", "new_message"); put("message", messageJson(answer)) })
            messageJson(sent)
        }
        server.raw("GET", "ws/chat", public = true) { call ->
            val user = call.user
            val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
            when {
                user == null || token == null -> MockResponse().setResponseCode(401)
                call.query("brand") != "yxj" -> MockResponse().setResponseCode(403)
                else -> MockResponse().withWebSocketUpgrade(listener(Peer(user.id, token)))
            }
        }
        // A revoked token's sockets are closed with 4001 (session ended).
        server.accounts.onRevoke += { token ->
            sockets.filterValues { it.token == token }.keys.forEach { it.close(4001, "token revoked") }
        }
    }

    /** Pushes a service-order progress frame to [userId]'s sockets; returns how many got it. */
    fun pushServiceStatus(userId: Long, serviceId: Long, text: String): Int =
        send(userId, buildJsonObject { put("type", "service_status"); put("text", text); put("serviceId", serviceId) })

    /** Closes [userId]'s sockets with [code] (e.g. 1001 going away, 4003 account refused). */
    fun closeSockets(userId: Long, code: Int, reason: String) = synchronized(server.lock) {
        sockets.filterValues { it.userId == userId }.keys.forEach { it.close(code, reason) }
    }

    fun openSockets(userId: Long): Int = synchronized(server.lock) { sockets.values.count { it.userId == userId } }

    private fun send(userId: Long, frame: JsonObject): Int = synchronized(server.lock) {
        sockets.filterValues { it.userId == userId }.keys.count { it.send(frame.toString()) }
    }

    private fun ownSession(call: Call, id: String?): ChatSession =
        sessions.find { it.id.toString() == id && it.userId == call.me.id } ?: fail(404, "会话不存在")

    private fun add(session: ChatSession, role: String, content: String, requestId: String? = null): ChatMessage {
        val id = (messages.maxOfOrNull { it.id } ?: 0L) + 1
        return ChatMessage(id, session.id, role, content, "text", now(), requestId).also { messages += it }
    }

    private fun messageJson(message: ChatMessage): JsonElement = JsonObject(
        message.toJson().jsonObject - "clientRequestId" + mapOf(
            "idText" to JsonPrimitive(message.id.toString()),
            "sessionIdText" to JsonPrimitive(message.sessionId.toString()),
        ),
    )

    private fun listener(peer: Peer) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(server.lock) { sockets[webSocket] = peer }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val type = runCatching { StubJson.parseToJsonElement(text).jsonObject["type"] }.getOrNull()
            if (type == JsonPrimitive("ping")) webSocket.send("""{"type":"pong"}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            forget(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    private fun forget(webSocket: WebSocket) {
        synchronized(server.lock) { sockets.remove(webSocket) }
    }
}
