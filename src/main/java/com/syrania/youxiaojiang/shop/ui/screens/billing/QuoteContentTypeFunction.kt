/*
 * Turns a per-quote contentType function into an index-based one by passing items[index]; an
 * out-of-range index throws.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.Quote

/** 按索引取报价并调用 contentType。 */
internal class QuoteContentTypeFunction(
    private val contentType: (Quote) -> Any?,
    private val items: List<Quote>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
