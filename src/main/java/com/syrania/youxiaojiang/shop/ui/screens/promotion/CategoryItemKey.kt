/*
 * Looks up the key of the category at a given index.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

private class CategoryItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> { override fun invoke(index: Int): Any = key(items[index]) }
