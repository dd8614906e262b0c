/*
 * Holds one after-sale application for a single order item: quantity, an exact BigDecimal amount,
 * a type, a reason, a description and a list of image strings.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class CustomerAfterSaleApplyBody(
    val orderItemId: Long,
    val quantity: Int,
    val amount: BigDecimal,
    val type: String,
    val reason: String,
    val description: String,
    val images: List<String>,
)
