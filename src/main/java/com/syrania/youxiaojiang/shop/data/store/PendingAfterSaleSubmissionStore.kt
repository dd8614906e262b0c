/*
 * Persists at most one pending after-sale request per user and order item, so a repeated
 * submission reuses one idempotency key until clearIfMatches or abandonLocally removes the record.
 * prepare either stores a new record or returns the existing one, but only when it matches the
 * incoming request exactly. Records are kept as JSON strings in the injected storage. Each
 * validated read rechecks schema version, owner, key format and a SHA-256 fingerprint of the
 * request fields, so corrupt or edited data counts as absent.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context
import com.google.gson.Gson
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.UUID

/**
 * newIdempotencyKey is injectable; prepare refuses to store a key that does not match
 * REQUEST_ID_PATTERN.
 */
class PendingAfterSaleSubmissionStore internal constructor(
    private val storage: PendingAfterSaleSubmissionStorage,
    private val newIdempotencyKey: () -> String
) {
    /**
     * A random UUID has 36 hex and hyphen characters, so it satisfies REQUEST_ID_PATTERN.
     */
    constructor(context: Context) : this(
        SharedPreferencesAfterSaleSubmissionStorage(context),
        { UUID.randomUUID().toString() }
    )

    private val gson = Gson()

    fun load(userId: Long, orderItemId: Long): PendingAfterSaleSubmission? {
        if (userId <= 0 || orderItemId <= 0) return null
        return loadValid(keyFor(userId, orderItemId), userId, orderItemId)
    }

    fun hasUnconfirmedSubmission(userId: Long, orderItemId: Long): Boolean {
        if (userId <= 0 || orderItemId <= 0) return false
        // Checks raw presence only, so an unreadable or invalid record still counts as
        // unconfirmed, unlike load.
        return storage.read(keyFor(userId, orderItemId)) != null
    }

    @Synchronized
    fun prepare(userId: Long, body: CustomerAfterSaleApplyBody): PendingAfterSaleSubmission? {
        if (userId <= 0 || !afterSaleRequestIsReplayable(body)) return null
        val key = keyFor(userId, body.orderItemId)
        // An existing record is never overwritten: a corrupt or differing one yields null, which
        // blocks a second request for this item until the record is cleared.
        storage.read(key)?.let { existing ->
            return decodeValid(existing, userId, body.orderItemId)
                ?.takeIf { pendingAfterSaleMatchesRequest(it, userId, body) }
        }
        // Copies images so later changes to the caller's list cannot alter the stored body or its
        // fingerprint.
        val submittedBody = immutableAfterSaleRequest(body)
        val created = PendingAfterSaleSubmission(
            userId = userId,
            orderItemId = submittedBody.orderItemId,
            idempotencyKey = newIdempotencyKey(),
            requestFingerprint = afterSaleSubmissionFingerprint(submittedBody),
            body = submittedBody
        )
        if (!REQUEST_ID_PATTERN.matches(created.idempotencyKey)) return null
        // Returned only if commit succeeded; an unpersisted key could not be reused on a retry.
        return created.takeIf { storage.write(key, gson.toJson(it)) }
    }

    fun hasUnconfirmedDifferentRequest(userId: Long, body: CustomerAfterSaleApplyBody): Boolean {
        if (userId <= 0 || body.orderItemId <= 0) return false
        if (!hasUnconfirmedSubmission(userId, body.orderItemId)) return false
        // A record that is present but fails validation counts as different, so the caller is
        // blocked rather than matched.
        val pending = load(userId, body.orderItemId) ?: return true
        return !pendingAfterSaleMatchesRequest(pending, userId, body)
    }

    @Synchronized
    fun clearIfMatches(userId: Long, orderItemId: Long, idempotencyKey: String): Boolean {
        if (userId <= 0 || orderItemId <= 0) return false
        val key = keyFor(userId, orderItemId)
        // Decoded without validation, so even an invalid record is removed when its key matches.
        val current = storage.read(key)?.let {
            runCatching {
                gson.fromJson(it, PendingAfterSaleSubmission::class.java)
            }.getOrNull()
        }
        // A missing record, undecodable data or a different key leaves storage untouched and
        // returns false.
        return if (current?.idempotencyKey == idempotencyKey) {
            storage.remove(key)
        } else {
            false
        }
    }

    @Synchronized
    fun abandonLocally(userId: Long, orderItemId: Long): Boolean {
        if (userId <= 0 || orderItemId <= 0) return false
        return storage.remove(keyFor(userId, orderItemId))
    }

    private fun loadValid(
        key: String,
        userId: Long,
        orderItemId: Long
    ): PendingAfterSaleSubmission? {
        val serialized = storage.read(key) ?: return null
        return decodeValid(serialized, userId, orderItemId)
    }

    private fun decodeValid(
        serialized: String,
        userId: Long,
        orderItemId: Long
    ): PendingAfterSaleSubmission? = runCatching {
        // Returns a copy whose body has its own images list, or null when decoding throws or
        // validation fails.
        gson.fromJson(serialized, PendingAfterSaleSubmission::class.java)
            ?.takeIf { pendingAfterSaleIsValid(it, userId, orderItemId) }
            ?.let { it.copy(body = immutableAfterSaleRequest(it.body)) }
    }.getOrNull()

    private companion object {
        // User 7 and item 42 give "pending_7_42".
        fun keyFor(userId: Long, orderItemId: Long): String = "pending_${userId}_$orderItemId"
        val REQUEST_ID_PATTERN = "[A-Za-z0-9._:-]{8,96}".toRegex()
    }
}

const val CURRENT_AFTER_SALE_PENDING_SCHEMA_VERSION = 1

/**
 * Covers every body field. Images are joined with U+001F into one part, and amount uses
 * toPlainString, so 1E+1 hashes as "10" while 10.00 stays "10.00".
 */
fun afterSaleSubmissionFingerprint(body: CustomerAfterSaleApplyBody): String =
    lengthPrefixedSha256Hex(
        listOf(
            body.orderItemId.toString(),
            body.quantity.toString(),
            body.amount.toPlainString(),
            body.type,
            body.reason,
            body.description,
            body.images.joinToString("\u001F")
        )
    )

/**
 * SHA-256 of the parts as 64 lowercase hex characters, the form the pending-record checks
 * require. Each part is length-prefixed, so field boundaries cannot shift: "ab","c" gives
 * "2:ab|1:c|" and "a","bc" gives "1:a|2:bc|".
 */
internal fun lengthPrefixedSha256Hex(parts: List<String>): String {
    val canonical = parts.joinToString("") { part -> "${part.length}:$part|" }
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, negative ones in unsigned form (-1 gives ff), so
    // 32 bytes give 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * runCatching turns any exception from reading the body, such as a null field left by Gson, into
 * false. For example, an amount of 12.345 fails the scale check, while 1234567890.12 passes
 * precision 12.
 */
fun afterSaleRequestIsReplayable(body: CustomerAfterSaleApplyBody): Boolean = runCatching {
    body.orderItemId > 0 &&
        body.quantity > 0 &&
        body.amount > BigDecimal.ZERO &&
        body.amount.scale() in 0..2 &&
        body.amount.precision() <= 12 &&
        body.type.isNotBlank() &&
        body.type.length <= 64 &&
        body.reason.isNotBlank() &&
        body.reason.length <= 200 &&
        body.description.length <= 500 &&
        body.images.size <= 6 &&
        body.images.all { it.isNotBlank() && it.length <= 8192 }
}.getOrDefault(false)

internal fun immutableAfterSaleRequest(
    body: CustomerAfterSaleApplyBody
): CustomerAfterSaleApplyBody = body.copy(images = body.images.toList())

fun pendingAfterSaleIsValid(
    pending: PendingAfterSaleSubmission,
    userId: Long,
    orderItemId: Long
): Boolean = runCatching {
    // Recomputing the fingerprint rejects a record whose body was changed after it was stored.
    pending.schemaVersion == CURRENT_AFTER_SALE_PENDING_SCHEMA_VERSION &&
        pending.userId == userId &&
        pending.orderItemId == orderItemId &&
        pending.idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{8,96}")) &&
        pending.requestFingerprint.matches(Regex("[0-9a-f]{64}")) &&
        afterSaleRequestIsReplayable(pending.body) &&
        pending.body.orderItemId == orderItemId &&
        pending.requestFingerprint == afterSaleSubmissionFingerprint(pending.body)
}.getOrDefault(false)

/**
 * BigDecimal equality is scale-sensitive, so amounts of 10 and 10.00 do not match.
 */
fun pendingAfterSaleMatchesRequest(
    pending: PendingAfterSaleSubmission,
    userId: Long,
    body: CustomerAfterSaleApplyBody
): Boolean =
    pending.userId == userId &&
        pending.orderItemId == body.orderItemId &&
        pending.requestFingerprint == afterSaleSubmissionFingerprint(body) &&
        pending.body == body
