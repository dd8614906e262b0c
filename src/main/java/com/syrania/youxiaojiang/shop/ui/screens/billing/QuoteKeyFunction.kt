/*
 * Turns a per-quote key function into an index-based one by passing items[index] to key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import com.syrania.youxiaojiang.shop.data.model.Quote

/** 按索引取报价并调用 key。 */
internal class QuoteKeyFunction(
    private val key: (Quote) -> Any,
    private val items: List<Quote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
