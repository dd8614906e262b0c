package com.syrania.youxiaojiang.shop.data.store

/**
 * One unconfirmed service creation request for a user: its idempotency key, request fingerprint,
 * body and persisted format version.
 */
data class PendingServiceSubmission(
    val userId: Long,
    val idempotencyKey: String,
    val requestFingerprint: String,
    val body: ServiceCreateRequestSnapshot,
    /** 持久化格式版本。 */
    val schemaVersion: Int = CURRENT_SERVICE_PENDING_SCHEMA_VERSION
)
