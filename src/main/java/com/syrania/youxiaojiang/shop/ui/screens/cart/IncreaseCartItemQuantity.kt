/*
 * Sends a cart update with a quantity one above item.qty. A null qty counts as 1, giving 2.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CartItemDto

internal suspend fun increaseCartItemQuantity(itemId: Long, item: CartItemDto) {
    NetworkModule.orderApi.cartUpdate(mapOf("id" to itemId, "quantity" to ((item.qty ?: 1) + 1)))
}
