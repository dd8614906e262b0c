/*
 * Adapts a per-item content-type function to an index lookup, reading items[index]; an
 * out-of-range index throws.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy

private class ItemContentTypeOf(
    private val contentType: (MyGroupBuy) -> Any?,
    private val items: List<MyGroupBuy>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
