/*
 * Maps an index to key applied to items[index]; out-of-range indexes throw.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

private class ItemKeyLookup(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
