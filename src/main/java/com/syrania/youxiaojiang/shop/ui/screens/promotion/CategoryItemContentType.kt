/*
 * Looks up a category's content type by its position in items.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * The index must lie within items.
 */
private class CategoryItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
