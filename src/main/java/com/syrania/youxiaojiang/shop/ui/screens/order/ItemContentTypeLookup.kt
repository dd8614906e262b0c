/*
 * Turns a per-order content-type function into a lookup by list index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderDto

class ItemContentTypeLookup(
    private val contentType: (OrderDto) -> Any?,
    private val items: List<OrderDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
