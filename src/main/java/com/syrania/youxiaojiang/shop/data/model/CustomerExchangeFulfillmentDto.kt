/*
 * Holds an exchange's replacement shipment: status, product, spec, quantity, tracking number and
 * timestamps, kept as strings.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CustomerExchangeFulfillmentDto(
    val status: String? = null,
    val replacementProductName: String? = null,
    val replacementSpec: String? = null,
    val quantity: Int? = null,
    val logisticsNo: String? = null,
    val dispatchedAt: String? = null,
    val deliveredAt: String? = null,
)
