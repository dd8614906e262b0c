/*
 * Turns an item-based key function into one indexed by position in items, throwing on an
 * out-of-range index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import com.syrania.youxiaojiang.shop.data.model.AddressDto

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<AddressDto>
) : (Int) -> Any {
    override fun invoke(p: Int): Any = key.invoke(items[p])
}
