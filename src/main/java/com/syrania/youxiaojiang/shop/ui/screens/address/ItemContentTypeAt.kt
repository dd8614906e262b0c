/*
 * Turns an item-based content-type function into one indexed by position in items; the index must
 * be within bounds.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import com.syrania.youxiaojiang.shop.data.model.AddressDto

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<AddressDto>
) : (Int) -> Any? {
    override fun invoke(p: Int): Any? = contentType.invoke(items[p])
}
