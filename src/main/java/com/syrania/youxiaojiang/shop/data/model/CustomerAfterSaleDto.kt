package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * 顾客端售后单 DTO。
 */
data class CustomerAfterSaleDto(
    val id: Long? = null,
    val refundNo: String? = null,
    val orderId: Long? = null,
    val orderNo: String? = null,
    val orderItemId: Long? = null,
    val productName: String? = null,
    val specName: String? = null,
    val productImage: String? = null,
    val purchasedQuantity: Int? = null,
    val refundQuantity: Int? = null,
    val type: String? = null,
    val refundAmount: BigDecimal? = null,
    val reason: String? = null,
    val description: String? = null,
    val status: String? = null,
    val merchantReply: String? = null,
    val returnAddress: String? = null,
    val returnLogisticsCompany: String? = null,
    val logisticsNo: String? = null,
    val canShipBack: Boolean? = false,
    val exchangeFulfillment: CustomerExchangeFulfillmentDto? = null,
    val refundTime: String? = null,
    val createTime: String? = null,
    val updateTime: String? = null
)
