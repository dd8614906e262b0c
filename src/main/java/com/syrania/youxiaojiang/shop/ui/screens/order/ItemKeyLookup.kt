/*
 * Turns a per-order key function into a lookup by list index, with keys never null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

class ItemKeyLookup(
    private val key: (OrderDto) -> Any,
    private val items: List<OrderDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
