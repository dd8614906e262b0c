package com.syrania.youxiaojiang.shop.data.store

/**
 * Both fields have defaults, so an empty instance is a version-1 envelope with no entries.
 */
data class PendingCustomerChatRequestEnvelope(
    val schemaVersion: Int = 1,
    val entries: List<PendingCustomerChatRequest> = emptyList(),
)
