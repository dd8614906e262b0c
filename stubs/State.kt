// Stand-in for the app's backend, for tests and local runs: not the real server.
// Shared state: customers and their tokens, and the product catalogue that several areas read.
package com.syrania.youxiaojiang.shop.stubs

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class User(
    val id: Long,
    var phone: String,
    var password: String,
    val workNo: String,
    val name: String? = null,
    val avatar: String? = null,
    /** Bumped by a password reset; carried in the token as "av". */
    var authVersion: Int = 0,
)

@Serializable
class Sku(val id: Long, val spec: String, val unit: String, val price: Double, val stock: Int)

@Serializable
class Product(
    val id: Long,
    val name: String,
    val mainImage: String? = null,
    val skus: List<Sku>,
    val categoryId: Long? = null,
    val subtitle: String? = null,
    val images: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val sales: Int = 0,
    val description: String? = null,
)

class Accounts(private val server: StandInServer) {
    val users: MutableList<User> = server.section<List<User>>("users").toMutableList()
    private class Session(val userId: Long, val expiresAt: Long)
    private val sessions = mutableMapOf<String, Session>()
    private val deviceLogins = mutableMapOf<String, Int>()
    private val random = SecureRandom()
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    /** Called with each token as it is revoked. */
    val onRevoke = mutableListOf<(String) -> Unit>()

    fun byPhone(phone: String): User? = users.find { it.phone == phone }

    /** The customer a live (issued, unexpired, unrevoked) bearer token belongs to. */
    fun userFor(authorization: String?): User? = synchronized(server.lock) {
        val token = authorization?.removePrefix("Bearer ")?.trim() ?: return null
        val session = sessions[token]?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
        users.find { it.id == session?.userId }
    }

    /**
     * A JWT-shaped token with the claims the app checks; bound to the device that logged in. The
     * signature part is random: the server knows its tokens, the app does not verify it.
     */
    fun issue(user: User, deviceId: String): String {
        val key = "${user.id}/$deviceId"
        val deviceVersion = (deviceLogins[key] ?: 0) + 1
        deviceLogins[key] = deviceVersion
        val issuedAt = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("sub", user.id.toString())
            put("role", "customer")
            put("phone", user.phone)
            put("app", "yxj_customer")
            put("did", deviceId)
            put("deviceVersion", deviceVersion)
            put("av", user.authVersion)
            put("brand", "yxj")
            put("iat", issuedAt)
            put("exp", issuedAt + TOKEN_TTL_SECONDS)
        }
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val signature = ByteArray(32).also(random::nextBytes)
        val token = listOf(header.toByteArray(), claims.toString().toByteArray(), signature)
            .joinToString(".") { base64.encodeToString(it) }
        sessions[token] = Session(user.id, issuedAt + TOKEN_TTL_SECONDS)
        return token
    }

    fun revoke(token: String): Boolean = synchronized(server.lock) {
        val revoked = sessions.remove(token) != null
        if (revoked) onRevoke.forEach { it(token) }
        revoked
    }

    fun revokeAll(userId: Long) =
        sessions.filterValues { it.userId == userId }.keys.forEach(::revoke)

    private companion object {
        const val TOKEN_TTL_SECONDS = 7 * 24 * 3600L
    }
}
