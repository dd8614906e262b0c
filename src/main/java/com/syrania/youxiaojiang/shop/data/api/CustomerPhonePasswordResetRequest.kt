/*
 * Holds phone, code, new password and a brand that defaults to "yxj".
 */
package com.syrania.youxiaojiang.shop.data.api

data class CustomerPhonePasswordResetRequest(
    val phone: String,
    val code: String,
    val newPassword: String,
    val brand: String = "yxj"
)
