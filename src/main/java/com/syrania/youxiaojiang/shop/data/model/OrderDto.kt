/*
 * Holds one order as plain data: status, amounts, address, line items, timestamps, shipping
 * details, and flags for cancel and after-sale, each with a reason string.
 */
package com.syrania.youxiaojiang.shop.data.model

/**
 * All fields have defaults, so an absent totalAmount, freight or discount reads 0.0, but an absent
 * goodsAmount or payAmount reads null.
 */
data class OrderDto(
    val id: Long? = null,
    val orderNo: String? = null,
    val status: String? = null,
    val statusText: String? = null,
    val goodsAmount: Double? = null,
    val totalAmount: Double? = 0.0,
    val payAmount: Double? = null,
    val freight: Double? = 0.0,
    val discount: Double? = 0.0,
    val paymentMethod: String? = null,
    val address: AddressDto? = null,
    val items: List<OrderItemDto>? = null,
    val remark: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val shippedAt: String? = null,
    // 物流信息：运单号和快递公司
    val expressNo: String? = null,
    val expressName: String? = null,
    // 配送方式
    val deliveryMode: String? = null,
    // 订单取消能力：是否允许取消及不可取消的原因
    val canCustomerCancel: Boolean? = null,
    val cancelBlockReason: String? = null,
    // 售后入口能力：是否允许申请售后及不可申请的原因
    val canApplyAfterSale: Boolean? = null,
    val afterSaleBlockReason: String? = null
)
