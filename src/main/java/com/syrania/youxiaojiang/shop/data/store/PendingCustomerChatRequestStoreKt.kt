@file:JvmName("PendingCustomerChatRequestStoreKt")

package com.syrania.youxiaojiang.shop.data.store

import java.security.MessageDigest
import java.util.UUID

const val CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION = 1
const val DEFAULT_CUSTOMER_CHAT_REQUEST_MAX_ENTRIES = 32
/**
 * 7 days = 604,800,000 ms.
 */
const val DEFAULT_CUSTOMER_CHAT_REQUEST_TTL_MILLIS = 7L * 24L * 60L * 60L * 1000L
/**
 * Timestamps up to 5 minutes ahead of now are tolerated to allow for clock changes.
 */
private const val MAX_CLOCK_SKEW_MILLIS = 5L * 60L * 1000L

fun normalizedCustomerChatContentOrNull(raw: String): String? {
    val normalized = raw.trim()
    // The limit applies after trimming, so whitespace-only input gives null.
    return normalized.takeIf { it.isNotEmpty() && it.length <= 4000 }
}

fun customerChatRequestFingerprint(
    userId: Long,
    sessionId: Long,
    normalizedContent: String
): String {
    // The version tag is part of the hash, so changing it stops every stored fingerprint from
    // matching.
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
    val parsed = runCatching { UUID.fromString(raw.trim()).toString() }.getOrNull()
    // Input is accepted only if it equals the parsed UUID's own lowercase string. Uppercase or
    // padded input returns null.
    return parsed.takeIf { it == raw }
}
