/*
 * Answers null for every position, though it still indexes the list first, which throws for an
 * out-of-range index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

private class IndexedItemType<T>(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
