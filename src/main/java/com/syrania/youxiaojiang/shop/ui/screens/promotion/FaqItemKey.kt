/*
 * Gives the key of the FAQ at a given index, read from items on each call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import com.syrania.youxiaojiang.shop.data.model.AiFaq

private class FaqItemKey(
    private val key: (AiFaq) -> Any,
    private val items: List<AiFaq>
) : Function1<Int, Any> { override fun invoke(index: Int): Any = key(items[index]) }
