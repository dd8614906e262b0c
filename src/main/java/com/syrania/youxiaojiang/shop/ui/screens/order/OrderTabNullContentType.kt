/*
 * Supplies the default content type for order rows, so every order gets the same null type.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

/** 订单列表项的默认内容类型：始终为 null。 */
internal class OrderTabNullContentType : (OrderDto) -> Any? {
    override fun invoke(dto: OrderDto): Any? = null
}
