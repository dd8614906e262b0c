// Stand-in for the app's backend, for tests and local runs: not the real server.
// The core: one loopback port (okhttp3 MockWebServer) for HTTP and the chat WebSocket, routing by
// verb + path pattern, the {"code","msg","data"} envelope, bearer-token auth, and the seed file.
// Each area (AuthArea.kt, AppArea.kt, CartArea.kt, MessageArea.kt, MessageCenterArea.kt, ChatArea.kt, ...) registers its
// own routes and keeps its own state, read from its section of seed.json.
package com.syrania.youxiaojiang.shop.stubs

import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

val StubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

inline fun <reified T> T.toJson(): JsonElement = StubJson.encodeToJsonElement(this)

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** A business error: answered as {"code": code, "msg": msg}. */
class Fail(val code: Int, msg: String) : Exception(msg)

fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

/** One request as a handler sees it. */
class Call(val request: RecordedRequest, val url: HttpUrl, val params: Map<String, String>, val user: User?) {
    val body: JsonObject by lazy {
        val raw = request.body.readUtf8()
        if (raw.isBlank()) JsonObject(emptyMap())
        else runCatching { StubJson.parseToJsonElement(raw).jsonObject }.getOrElse { fail(400, "请求格式错误") }
    }

    /** The logged-in customer; routes are authenticated unless registered as public. */
    val me: User get() = user ?: fail(401, "登录已过期，请重新登录")

    fun text(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun query(name: String): String? = url.queryParameter(name)

    fun header(name: String): String? = request.getHeader(name)
}

private class Route(
    val method: String,
    val pattern: Regex,
    val names: List<String>,
    val public: Boolean,
    val handle: (Call) -> MockResponse,
)

class StandInServer {
    /** Every handler and socket callback runs under this lock. */
    val lock = Any()
    private val seed = StubJson.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject
    private val web = MockWebServer()
    private val routes = mutableListOf<Route>()
    private val faults = mutableListOf<String>()

    inline fun <reified T> section(name: String): T =
        StubJson.decodeFromJsonElement(seedSection(name))

    fun seedSection(name: String): JsonElement = seed[name] ?: error("seed.json has no \"$name\"")

    val accounts = Accounts(this)
    val products: MutableList<Product> = section<List<Product>>("products").toMutableList()
    val auth = AuthArea(this)
    val app = AppArea(this)
    val cart = CartArea(this)
    val checkout = CheckoutArea(this)
    val address = AddressArea(this)
    val messages = MessageArea(this)
    val messageCenter = MessageCenterArea(this)
    val chat = ChatArea(this)
    val promo = PromoArea(this)
    val user = UserArea(this)
    val billing = BillingArea(this)
    val services = ServiceArea(this)
    val catalog = CatalogArea(this)

    fun get(path: String, public: Boolean = false, handler: (Call) -> JsonElement) =
        raw("GET", path, public) { ok(handler(it)) }

    fun post(path: String, public: Boolean = false, handler: (Call) -> JsonElement) =
        raw("POST", path, public) { ok(handler(it)) }

    /** A route that builds its own response (e.g. a WebSocket upgrade). */
    fun raw(method: String, path: String, public: Boolean, handler: (Call) -> MockResponse) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, pattern, names, public, handler)
    }

    /** The next request to [path] gets HTTP 503, as when the backend is briefly down. */
    fun failNext(path: String) = synchronized(lock) { faults += path }

    /** True while a [failNext] on [path] has not been served yet. */
    fun failing(path: String): Boolean = synchronized(lock) { path in faults }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return err(400, "请求格式错误")
            val path = url.encodedPath.removePrefix("/")
            synchronized(lock) {
                if (faults.remove(path)) return MockResponse().setResponseCode(503)
                for (route in routes) {
                    if (route.method != request.method) continue
                    val match = route.pattern.matchEntire(path) ?: continue
                    val user = accounts.userFor(request.getHeader("Authorization"))
                    if (user == null && !route.public) return err(401, "登录已过期，请重新登录")
                    val params = route.names.zip(match.groupValues.drop(1)).toMap()
                    return try {
                        route.handle(Call(request, url, params, user))
                    } catch (e: Fail) {
                        err(e.code, e.message.orEmpty())
                    }
                }
            }
            return err(404, "接口不存在").setResponseCode(404)
        }
    }

    fun start(port: Int = 0): StandInServer {
        web.dispatcher = dispatcher
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** The API base, e.g. http://127.0.0.1:8787/ */
    fun url(): String = "http://127.0.0.1:${web.port}/"

    companion object {
        fun ok(data: JsonElement): MockResponse =
            envelope(buildJsonObject { put("code", 0); put("msg", "ok"); put("data", data) })

        fun err(code: Int, msg: String): MockResponse =
            envelope(buildJsonObject { put("code", code); put("msg", msg) })

        private fun envelope(body: JsonObject) = MockResponse()
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())
    }
}

/**
 * Runs the stand-in on 127.0.0.1 (port from the first argument, default 8787). Standard input
 * takes "status <userId> <serviceId> <text>" to push a service_status frame to that user's sockets,
 * and "service <id> quote|start|finish ..." to run a home-service operator step.
 */
fun main(args: Array<String>) {
    val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 8787)
    println("Stand-in server listening on ${server.url()}")
    generateSequence(::readLine).forEach { line ->
        val parts = line.trim().split(Regex("\\s+"), limit = 4)
        if (parts.size == 4 && parts[0] == "status") {
            val sent = server.chat.pushServiceStatus(parts[1].toLong(), parts[2].toLong(), parts[3])
            println("service_status sent to $sent socket(s)")
        } else if (parts.firstOrNull() == "service") {
            println(server.services.operator(line.trim().split(Regex("\\s+")).drop(1)))
        } else if (line.isNotBlank()) {
            println("usage: status <userId> <serviceId> <text> | service <id> quote <parts> <labor> | start | finish [cash]")
        }
    }
    CountDownLatch(1).await()
}
