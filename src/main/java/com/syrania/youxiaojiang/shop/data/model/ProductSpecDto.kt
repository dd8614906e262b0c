package com.syrania.youxiaojiang.shop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 商品规格 DTO。
 */
data class ProductSpecDto(
    val id: Long? = null,
    // 同时接受 spec / originPrice 字段名
    @SerializedName(value = "name", alternate = ["spec"])
    val name: String? = null,
    val price: Double? = null,
    @SerializedName(value = "originalPrice", alternate = ["originPrice"])
    val originalPrice: Double? = null,
    val stock: Int? = 0,
    val unit: String? = null,
    val image: String? = null,
    val weightKg: Double? = null
)
