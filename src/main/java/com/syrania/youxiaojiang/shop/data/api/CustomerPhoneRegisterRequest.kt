/*
 * Holds phone, smsCode, password, an optional name (null by default) and brand "yxj".
 */
package com.syrania.youxiaojiang.shop.data.api

data class CustomerPhoneRegisterRequest(
    val phone: String,
    val smsCode: String,
    val password: String,
    val name: String? = null,
    val brand: String = "yxj"
)
