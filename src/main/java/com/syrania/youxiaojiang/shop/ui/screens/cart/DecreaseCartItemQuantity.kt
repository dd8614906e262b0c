/*
 * Sends a cart update with a quantity one below item.qty. A null qty counts as 1, giving 0.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CartItemDto

internal suspend fun decreaseCartItemQuantity(itemId: Long, item: CartItemDto) {
    NetworkModule.orderApi.cartUpdate(mapOf("id" to itemId, "quantity" to ((item.qty ?: 1) - 1)))
}
