/*
 * Describes one cart line with every field nullable; an absent price, quantity, checked flag or
 * stock defaults to 0.0, 1, true or 0.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CartItemDto(
    val id: Long? = null,
    val productId: Long? = null,
    val productTitle: String? = null,
    val productCover: String? = null,
    val specId: Long? = null,
    val specName: String? = null,
    val unit: String? = null,
    val price: Double? = 0.0,
    val qty: Int? = 1,
    val checked: Boolean? = true,
    val stock: Int? = 0
)
