@file:JvmName("PendingAfterSaleSubmissionStoreKt")

package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody
import java.math.BigDecimal
import java.security.MessageDigest

const val CURRENT_AFTER_SALE_PENDING_SCHEMA_VERSION = 1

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
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Any exception thrown during the checks counts as not replayable.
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
    pending.schemaVersion == CURRENT_AFTER_SALE_PENDING_SCHEMA_VERSION &&
        pending.userId == userId &&
        pending.orderItemId == orderItemId &&
        pending.idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{8,96}")) &&
        pending.requestFingerprint.matches(Regex("[0-9a-f]{64}")) &&
        afterSaleRequestIsReplayable(pending.body) &&
        pending.body.orderItemId == orderItemId &&
        pending.requestFingerprint == afterSaleSubmissionFingerprint(pending.body)
}.getOrDefault(false)

fun pendingAfterSaleMatchesRequest(
    pending: PendingAfterSaleSubmission,
    userId: Long,
    body: CustomerAfterSaleApplyBody
): Boolean =
    pending.userId == userId &&
        pending.orderItemId == body.orderItemId &&
        pending.requestFingerprint == afterSaleSubmissionFingerprint(body) &&
        pending.body == body
