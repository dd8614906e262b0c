/*
 * Turns an order-based contentType function into an index-based one by reading items[index], which
 * throws for an out-of-range index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

/** 按索引取列表项，并用 contentType 函数计算其内容类型。 */
internal class OrderTabItemContentTypeAt(
    val contentType: Function1<OrderDto, Any?>,
    val items: List<OrderDto>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
