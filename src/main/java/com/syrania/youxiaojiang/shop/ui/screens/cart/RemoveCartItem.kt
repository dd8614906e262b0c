/*
 * Removes one cart line by sending its id as a one-element ids list.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import com.syrania.youxiaojiang.shop.data.api.NetworkModule

internal suspend fun removeCartItem(itemId: Long) {
    NetworkModule.orderApi.cartRemove(mapOf("ids" to listOf(itemId)))
}
