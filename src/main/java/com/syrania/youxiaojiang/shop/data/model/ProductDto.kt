package com.syrania.youxiaojiang.shop.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.syrania.youxiaojiang.shop.data.api.FlexStringList

/** 商品 DTO */
data class ProductDto(
    val id: Long? = null,
    @SerializedName(value = "title", alternate = ["name"]) val title: String? = null,
    val subtitle: String? = null,
    @SerializedName(value = "cover", alternate = ["mainImage"]) val cover: String? = null,
    @JsonAdapter(FlexStringList::class) val images: List<String>? = null,
    val price: Double? = null,
    @SerializedName(value = "originalPrice", alternate = ["maxPrice"]) val originalPrice: Double? = null,
    val unit: String? = null,
    @SerializedName(value = "sales", alternate = ["salesCount"]) val sales: Int? = 0,
    @SerializedName(value = "stock", alternate = ["stockTotal"]) val stock: Int? = 0,
    @JsonAdapter(FlexStringList::class) val tags: List<String>? = null,
    val categoryId: Long? = null,
    @SerializedName(value = "description", alternate = ["detail"]) val description: String? = null,
    @SerializedName(value = "specs", alternate = ["skus"]) val specs: List<ProductSpecDto>? = null,
    val createdAt: String? = null
)
