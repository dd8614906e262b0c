/*
 * Holds the login reply. Every field may be absent, and uid is also read from a "userId" or "id"
 * key.
 */
package com.syrania.youxiaojiang.shop.data.api

import com.google.gson.annotations.SerializedName

data class MobileLoginResponse(
    val token: String? = null,
    @SerializedName(value = "uid", alternate = ["userId", "id"])
    val uid: Long? = null,
    val phone: String? = null,
    val workNo: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val role: String? = null,
    val error: String? = null
)
