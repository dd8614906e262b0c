/*
 * Holds phone, purpose and brand; purpose is any String, and brand defaults to "yxj".
 */
package com.syrania.youxiaojiang.shop.data.api

data class CustomerPhoneSmsCodeRequest(
    val phone: String,
    val purpose: String,
    val brand: String = "yxj"
)
