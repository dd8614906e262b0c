/*
 * Adapts a selection callback into a no-argument action that reports this order item's id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import com.syrania.youxiaojiang.shop.data.model.OrderItemDto

internal class AfterSaleItemSelectAction(
    private val onSelect: (Long) -> Unit,
    private val item: OrderItemDto
) : () -> Unit {
    override fun invoke() {
        onSelect(item.id!!)
    }
}
