/*
 * Turns a key function of position and item into one taking only a position, looking the item up
 * in the captured list.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

private class IndexedItemKey<T>(
    private val key: Function2<Int, T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
