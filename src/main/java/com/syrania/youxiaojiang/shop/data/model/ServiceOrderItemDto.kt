/*
 * Service order line item; quantity defaults to 1, price and subtotal to 0.0.
 */
package com.syrania.youxiaojiang.shop.data.model

data class ServiceOrderItemDto(
    val id: Long? = null,
    val type: String? = null,
    val name: String? = null,
    val quantity: Int? = 1,
    val price: Double? = 0.0,
    val subtotal: Double? = 0.0
)
