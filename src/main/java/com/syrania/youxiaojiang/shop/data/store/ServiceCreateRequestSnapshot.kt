package com.syrania.youxiaojiang.shop.data.store

const val CURRENT_SERVICE_PENDING_SCHEMA_VERSION = 1

/**
 * The services/create body as it was submitted, kept unchanged so a retry sends the same request
 * under the same idempotency key.
 */
data class ServiceCreateRequestSnapshot(
    val categoryId: Long,
    val addressId: Long,
    val demandDesc: String,
    val photos: List<String> = emptyList(),
) {
    fun toRequestMap(): Map<String, Any?> = mapOf(
        "categoryId" to categoryId,
        "addressId" to addressId,
        "demandDesc" to demandDesc,
        "photos" to photos,
    )
}

fun serviceCreateRequestFingerprint(body: ServiceCreateRequestSnapshot): String =
    lengthPrefixedSha256Hex(
        listOf(
            body.categoryId.toString(),
            body.addressId.toString(),
            body.demandDesc,
            body.photos.joinToString("\u001F")
        )
    )

/**
 * Any exception thrown during the checks (a Gson-restored null, say) counts as not replayable.
 */
fun serviceCreateRequestIsReplayable(body: ServiceCreateRequestSnapshot): Boolean = runCatching {
    body.categoryId > 0 &&
        body.addressId > 0 &&
        body.demandDesc.isNotBlank() &&
        body.demandDesc.length <= 1000 &&
        body.photos.size <= 9 &&
        body.photos.all { it.isNotBlank() && it.length <= 8192 }
}.getOrDefault(false)

internal fun immutableServiceCreateRequest(
    body: ServiceCreateRequestSnapshot
): ServiceCreateRequestSnapshot = body.copy(photos = body.photos.toList())

fun pendingServiceIsValid(pending: PendingServiceSubmission, userId: Long): Boolean = runCatching {
    pending.schemaVersion == CURRENT_SERVICE_PENDING_SCHEMA_VERSION &&
        pending.userId == userId &&
        pending.idempotencyKey.matches(Regex("[A-Za-z0-9._:-]{8,96}")) &&
        pending.requestFingerprint.matches(Regex("[0-9a-f]{64}")) &&
        serviceCreateRequestIsReplayable(pending.body) &&
        pending.requestFingerprint == serviceCreateRequestFingerprint(pending.body)
}.getOrDefault(false)

fun pendingServiceMatchesRequest(
    pending: PendingServiceSubmission,
    userId: Long,
    body: ServiceCreateRequestSnapshot
): Boolean =
    pending.userId == userId &&
        pending.requestFingerprint == serviceCreateRequestFingerprint(body) &&
        pending.body == body
