/*
 * Turns an order-based key function into an index-based one. It reads items[index] and returns the
 * key function's result unchanged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

/** 按索引取列表项，并用 key 函数计算其 key。 */
internal class OrderTabItemKeyAt(
    val key: Function1<OrderDto, Any?>,
    val items: List<OrderDto>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
