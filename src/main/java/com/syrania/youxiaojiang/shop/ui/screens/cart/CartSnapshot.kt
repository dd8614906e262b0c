/*
 * Pairs a cart's item list with a revision string in one value.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import com.syrania.youxiaojiang.shop.data.model.CartItemDto

/**
 * Generated equals compares both items and revision.
 */
data class CartSnapshot(
    val items: List<CartItemDto>,
    val revision: String
)
