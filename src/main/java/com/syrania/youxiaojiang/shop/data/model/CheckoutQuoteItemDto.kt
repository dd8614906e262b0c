/*
 * Holds one priced line of a checkout quote, tied to its cart item, product and SKU.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * Only specName and image may be null; every other field is required.
 */
data class CheckoutQuoteItemDto(
    val cartItemId: Long,
    val productId: Long,
    val skuId: Long,
    val productName: String,
    val specName: String?,
    val image: String?,
    val unitPrice: BigDecimal,
    val quantity: Int,
    val subtotal: BigDecimal
)
