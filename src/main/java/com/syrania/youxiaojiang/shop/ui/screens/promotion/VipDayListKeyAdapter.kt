/*
 * Maps an index to its item's key; out-of-range indexes throw.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

private class VipDayListKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
