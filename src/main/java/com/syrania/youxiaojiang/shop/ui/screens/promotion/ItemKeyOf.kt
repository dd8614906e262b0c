/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy

private class ItemKeyOf(
    private val key: (MyGroupBuy) -> Any?,
    private val items: List<MyGroupBuy>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
