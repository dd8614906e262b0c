/*
 * Bundles request entries with a schema version, defaulting to the current version and no entries.
 */
package com.syrania.youxiaojiang.shop.data.store

data class PendingCustomerChatRequestEnvelope(
    val schemaVersion: Int = CURRENT_CUSTOMER_CHAT_REQUEST_SCHEMA_VERSION,
    val entries: List<PendingCustomerChatRequest> = emptyList(),
)
