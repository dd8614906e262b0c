/*
 * Session details produced once a login or registration reply passes validation.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerPhoneSessionIdentity(
    val token: String,
    val uid: Long,
    val workNo: String,
    val phone: String,
    val nickname: String?,
    val avatar: String?
)
