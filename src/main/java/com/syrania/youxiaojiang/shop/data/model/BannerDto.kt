package com.syrania.youxiaojiang.shop.data.model

import com.google.gson.annotations.SerializedName

/**
 * Banner DTO
 * Gson 默认忽略未知字段，所以可以接受后端多出来的字段
 */
data class BannerDto(
    val id: Long? = null,
    val title: String? = null,
    // 后端可能返回 coverImage / image / imageUrl 任一字段名
    @SerializedName(value = "image", alternate = ["coverImage", "imageUrl"])
    val image: String? = null,
    // 后端可能返回 contentType / linkType 任一字段名
    @SerializedName(value = "linkType", alternate = ["contentType"])
    val linkType: String? = null,
    // 后端可能返回 content / linkTarget / linkUrl
    @SerializedName(value = "linkTarget", alternate = ["content", "linkUrl"])
    val linkTarget: String? = null,
    val sort: Int? = 0
)
