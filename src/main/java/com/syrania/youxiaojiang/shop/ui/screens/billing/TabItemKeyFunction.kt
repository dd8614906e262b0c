/*
 * Index-based key function: it looks up items[index] and passes both the index and the tab to key.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

/** 按索引取 tab，并以索引和 tab 调用 key。 */
internal class TabItemKeyFunction(
    private val key: (Int, QuoteTab) -> Any,
    private val items: List<QuoteTab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
