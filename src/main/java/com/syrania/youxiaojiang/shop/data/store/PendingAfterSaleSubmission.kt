package com.syrania.youxiaojiang.shop.data.store

import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleApplyBody

/**
 * Locally persisted after-sale request together with its idempotency key and
 * request fingerprint. The same key is reused until the record is cleared.
 */
data class PendingAfterSaleSubmission(
    val userId: Long,
    val orderItemId: Long,
    val idempotencyKey: String,
    val requestFingerprint: String,
    val body: CustomerAfterSaleApplyBody,
    val schemaVersion: Int = CURRENT_AFTER_SALE_PENDING_SCHEMA_VERSION
)
