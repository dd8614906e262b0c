/*
 * Carries a logistics company and tracking number; unlike the other models, both are required
 * non-null strings.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CustomerShipBackBody(
    val logisticsCompany: String,
    val logisticsNo: String,
)
