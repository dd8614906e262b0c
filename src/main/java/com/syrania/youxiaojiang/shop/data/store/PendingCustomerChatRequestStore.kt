/*
 * Keeps a small persisted list of chat sends awaiting confirmation, each tying a user, session and
 * SHA-256 fingerprint of the trimmed message to a client request UUID, so a retried send of the
 * same text reuses one ID. Each public call decodes the whole JSON envelope, prunes it through
 * activeEntries and writes the full list back through persistEntries. prepare creates or refreshes
 * an entry, load looks one up, and clearIfMatches removes it. The public methods are synchronized,
 * so their read-modify-write steps do not interleave within one instance.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.UUID

class PendingCustomerChatRequestStore(
    private val storage: PendingCustomerChatRequestStorage,
    private val newRequestId: () -> String,
    private val nowEpochMillis: () -> Long,
    private val maxEntries: Int = DEFAULT_CUSTOMER_CHAT_REQUEST_MAX_ENTRIES,
    private val ttlMillis: Long = DEFAULT_CUSTOMER_CHAT_REQUEST_TTL_MILLIS
) {
    private val gson = Gson()

    constructor(context: Context) : this(
        storage = SharedPreferencesCustomerChatRequestStorage(context),
        newRequestId = { UUID.randomUUID().toString() },
        nowEpochMillis = { System.currentTimeMillis() }
    )

    init {
        require(maxEntries > 0) { "客服消息重试记录容量必须大于0" }
        require(ttlMillis > 0) { "客服消息重试记录有效期必须大于0" }
    }

    @Synchronized
    fun load(userId: Long, sessionId: Long, content: String): PendingCustomerChatRequest? {
        val normalizedContent = normalizedCustomerChatContentOrNull(content) ?: return null
        if (userId <= 0L || sessionId <= 0L) return null
        // A missing record decodes to an empty envelope and simply finds nothing; undecodable data
        // yields null.
        val envelope = readState() ?: return null
        val now = nowEpochMillis()
        val activeEntries = activeEntries(envelope.entries, now)
        // Even a lookup writes back the pruned list when expiry, deduplication, the cap or
        // reordering changed it.
        persistPrunedStateIfNeeded(envelope.entries, activeEntries)
        val fingerprint = customerChatRequestFingerprint(userId, sessionId, normalizedContent)
        return activeEntries.firstOrNull {
            it.userId == userId &&
                it.sessionId == sessionId &&
                it.contentFingerprint == fingerprint
        }
    }

    @Synchronized
    fun prepare(userId: Long, sessionId: Long, content: String): PendingCustomerChatRequest? {
        val normalizedContent = normalizedCustomerChatContentOrNull(content) ?: return null
        if (userId <= 0L || sessionId <= 0L) return null

        // Undecodable stored data stops here before any write, so it is left in place rather than
        // replaced by a fresh list.
        val existingState = decodeState(storage.read()) ?: return null
        val now = nowEpochMillis()
        val originalEntries = activeEntries(existingState.entries, now)
        val fingerprint = customerChatRequestFingerprint(userId, sessionId, normalizedContent)
        val existing = originalEntries.firstOrNull {
            it.userId == userId &&
                it.sessionId == sessionId &&
                it.contentFingerprint == fingerprint
        }
        // Reusing the match keeps the retry's clientRequestId stable; the refreshed touch time
        // keeps it near the front, though the entry returned is the one read before the touch and
        // a failed write is ignored.
        if (existing != null) {
            val touched = existing.copy(lastTouchedAtEpochMillis = now)
            val nextEntries = originalEntries.map {
                if (it.clientRequestId == existing.clientRequestId) touched else it
            }
            persistEntries(nextEntries)
            return existing
        }

        // The cap applies only to new entries: with 32 active entries a new message gets null
        // while retries of those 32 still succeed.
        if (originalEntries.size >= maxEntries) return null
        val requestId = canonicalRequestUuidOrNull(newRequestId()) ?: return null
        val pending = PendingCustomerChatRequest(
            userId = userId,
            sessionId = sessionId,
            contentFingerprint = fingerprint,
            clientRequestId = requestId,
            createdAtEpochMillis = now,
            lastTouchedAtEpochMillis = now
        )
        // The entry is handed out only if the write succeeded, so no caller sends with an
        // unrecorded ID.
        return if (persistEntries(listOf(pending) + originalEntries)) pending else null
    }

    @Synchronized
    fun clearIfMatches(userId: Long, sessionId: Long, clientRequestId: String): Boolean {
        if (userId <= 0L || sessionId <= 0L) return false
        val targetId = canonicalRequestUuidOrNull(clientRequestId) ?: return false
        val existingState = readState() ?: return false
        val now = nowEpochMillis()
        val entries = activeEntries(existingState.entries, now)
        // activeEntries leaves one entry per clientRequestId, so at most one can match, and it
        // must belong to the same user and session.
        val target = entries.singleOrNull {
            it.userId == userId &&
                it.sessionId == sessionId &&
                it.clientRequestId == targetId
        } ?: return false
        val nextEntries = entries.filterNot {
            it.userId == target.userId &&
                it.sessionId == target.sessionId &&
                it.clientRequestId == target.clientRequestId
        }
        return persistEntries(nextEntries)
    }

    private fun readState(): PendingCustomerChatRequestEnvelope? {
        return decodeState(storage.read())
    }

    private fun decodeState(raw: String?): PendingCustomerChatRequestEnvelope? {
        // No stored record is a valid empty state; JSON that fails to parse, has another schema
        // version or lacks entries gives null.
        if (raw == null) return PendingCustomerChatRequestEnvelope()
        return runCatching {
            gson.fromJson(raw, PendingCustomerChatRequestEnvelope::class.java)?.let { envelope ->
                require(envelope.schemaVersion == CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION)
                // Gson may leave the non-null list unset for malformed input
                requireNotNull(envelope.entries)
                envelope
            }
        }.getOrNull()
    }

    private fun activeEntries(
        entries: List<PendingCustomerChatRequest>,
        now: Long
    ): List<PendingCustomerChatRequest> {
        // Invalid entries go first, then the first stored entry per ID is kept, then the most
        // recently touched survive, ties broken by newer creation and then by ID. Example: 40
        // valid distinct entries under the default cap leave the 32 most recently touched.
        return entries
            .asSequence()
            .filter { pendingCustomerChatRequestIsValid(it, now, ttlMillis) }
            .distinctBy { it.clientRequestId }
            .sortedWith(
                compareByDescending<PendingCustomerChatRequest> { it.lastTouchedAtEpochMillis }
                    .thenByDescending { it.createdAtEpochMillis }
                    .thenBy { it.clientRequestId }
            )
            .take(maxEntries)
            .toList()
    }

    private fun persistPrunedStateIfNeeded(
        original: List<PendingCustomerChatRequest>,
        active: List<PendingCustomerChatRequest>
    ) {
        // List equality compares elements in order, so an unchanged list causes no write.
        if (original == active) return
        persistEntries(active)
    }

    private fun persistEntries(entries: List<PendingCustomerChatRequest>): Boolean {
        // Removing the last entry deletes the record instead of storing an empty list.
        if (entries.isEmpty()) return storage.remove()
        return storage.write(
            gson.toJson(
                PendingCustomerChatRequestEnvelope(entries = entries.toList())
            )
        )
    }
}

const val CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION = 1
const val DEFAULT_CUSTOMER_CHAT_REQUEST_MAX_ENTRIES = 32
/**
 * Seven days: 604,800,000 ms.
 */
const val DEFAULT_CUSTOMER_CHAT_REQUEST_TTL_MILLIS = 7L * 24L * 60L * 60L * 1000L
private const val MAX_CLOCK_SKEW_MILLIS = 5L * 60L * 1000L

fun normalizedCustomerChatContentOrNull(raw: String): String? {
    // Length counts UTF-16 chars after trimming; whitespace-only text yields null and 4000 chars
    // is the largest accepted.
    val normalized = raw.trim()
    return normalized.takeIf { it.isNotEmpty() && it.length <= 4000 }
}

fun customerChatRequestFingerprint(
    userId: Long,
    sessionId: Long,
    normalizedContent: String
): String {
    // Content length precedes the content: user 7, session 9 and "hi" give
    // "customer-chat-v1|7|9|2:hi", hashed to 64 lowercase hex digits, the form the validity check
    // expects.
    val payload = "customer-chat-v1|" +
        "$userId|$sessionId|${normalizedContent.length}:$normalizedContent"
    return MessageDigest.getInstance("SHA-256")
        .digest(payload.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
}

fun pendingCustomerChatRequestIsValid(
    pending: PendingCustomerChatRequest,
    nowEpochMillis: Long,
    ttlMillis: Long
): Boolean = runCatching {
    // Any exception during the checks counts as invalid. Timestamps may lead now by up to five
    // minutes: with now = 1,000,000, creation at 1,200,000 passes and 1,400,000 fails. Age runs
    // from creation, so an entry exactly ttlMillis old is still valid.
    with(pending) {
        schemaVersion == CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION &&
            userId > 0L &&
            sessionId > 0L &&
            contentFingerprint.matches(Regex("[0-9a-f]{64}")) &&
            canonicalRequestUuidOrNull(clientRequestId) == clientRequestId &&
            createdAtEpochMillis > 0L &&
            !(
                createdAtEpochMillis > nowEpochMillis + MAX_CLOCK_SKEW_MILLIS ||
                    lastTouchedAtEpochMillis < createdAtEpochMillis ||
                    lastTouchedAtEpochMillis > nowEpochMillis + MAX_CLOCK_SKEW_MILLIS ||
                    nowEpochMillis - createdAtEpochMillis > ttlMillis
                )
    }
}.getOrElse { false }

internal fun canonicalRequestUuidOrNull(raw: String): String? {
    // Only the exact canonical lowercase form passes; uppercase, surrounding spaces or shortened
    // groups parse but print differently, giving null.
    val parsed = runCatching { UUID.fromString(raw.trim()).toString() }.getOrNull()
    return parsed.takeIf { it == raw }
}
