package com.syrania.youxiaojiang.shop.data.ws

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession

/**
 * Pairs a delivery serial with the customer session that created it.
 */
internal data class CustomerChatDelivery(
    val serial: Long,
    val session: CustomerAccountSession,
)
