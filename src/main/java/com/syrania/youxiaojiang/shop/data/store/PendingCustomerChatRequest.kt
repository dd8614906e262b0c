/*
 * Records one chat request for a user's session, with content fingerprint, client request id and
 * epoch-millisecond timestamps.
 */
package com.syrania.youxiaojiang.shop.data.store

data class PendingCustomerChatRequest(
    val userId: Long,
    val sessionId: Long,
    val contentFingerprint: String,
    val clientRequestId: String,
    val createdAtEpochMillis: Long,
    val lastTouchedAtEpochMillis: Long,
    val schemaVersion: Int = CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION,
)
