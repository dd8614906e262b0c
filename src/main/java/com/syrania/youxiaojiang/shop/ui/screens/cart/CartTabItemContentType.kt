/*
 * Turns a per-item content-type function into an index-based one over the captured list, so
 * indexes must be in range.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import com.syrania.youxiaojiang.shop.data.model.CartItemDto

internal class CartTabItemContentType(
    private val contentType: (CartItemDto) -> Any?,
    private val items: List<CartItemDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
