/*
 * Reloads the cart through refreshCart with mutationBusy set to true for the call, and sets it
 * back to false after refreshCart returns.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CartItemDto

internal suspend fun refreshCartWhileBusy(
    mutationBusy: MutableState<Boolean>,
    items: MutableState<List<CartItemDto>>,
    revision: MutableState<String>,
    loadError: MutableState<String?>
) {
    mutationBusy.value = true
    refreshCart(items, revision, loadError)
    mutationBusy.value = false
}
