/*
 * Turns a per-order key function into a lookup by list index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

internal class ItemKeyLookup(
    private val key: (ServiceOrderDto) -> Any,
    private val items: List<ServiceOrderDto>,
) : (Int) -> Any {
    /**
     * Out-of-range indices throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
