package com.syrania.youxiaojiang.shop.data.model

/** 当前登录用户（auth/me）。 */
data class UserDto(
    val id: Long? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val workNo: String? = null,
    val role: String? = null
)
