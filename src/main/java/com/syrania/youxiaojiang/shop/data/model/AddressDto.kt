/*
 * Holds an address record that Gson maps to and from JSON, with every field optional.
 */
package com.syrania.youxiaojiang.shop.data.model

import com.google.gson.annotations.SerializedName

/**
 * On reading, the detail field accepts either the detail or the detailAddr JSON key; on writing,
 * it always uses detail.
 */
data class AddressDto(
    val id: Long? = null,
    val name: String? = null,
    val phone: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val street: String? = null,
    @SerializedName(value = "detail", alternate = ["detailAddr"])
    val detail: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val isDefault: Boolean? = false,
    val tag: String? = null,
)
