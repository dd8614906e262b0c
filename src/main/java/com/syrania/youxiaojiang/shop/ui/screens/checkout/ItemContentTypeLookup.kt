/*
 * Applies contentType to the item at the given index in items; an out-of-range index throws.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

private class ItemContentTypeLookup(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
