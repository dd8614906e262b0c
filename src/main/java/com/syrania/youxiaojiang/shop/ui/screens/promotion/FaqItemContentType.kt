/*
 * Gives the content type of the FAQ at a given index, which must lie within items.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.AiFaq

private class FaqItemContentType(
    private val contentType: (AiFaq) -> Any?,
    private val items: List<AiFaq>
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
