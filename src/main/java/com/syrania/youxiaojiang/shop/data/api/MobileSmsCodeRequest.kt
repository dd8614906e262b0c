/*
 * Request body asking for an SMS code; purpose defaults to "mobile_login".
 */
package com.syrania.youxiaojiang.shop.data.api

data class MobileSmsCodeRequest(
    val workNo: String,
    val phone: String,
    val brand: String,
    val purpose: String = "mobile_login",
    val role: String
)
