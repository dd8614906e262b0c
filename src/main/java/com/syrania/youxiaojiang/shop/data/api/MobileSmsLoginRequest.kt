/*
 * Request body for logging in with a received SMS code.
 */
package com.syrania.youxiaojiang.shop.data.api

data class MobileSmsLoginRequest(
    val workNo: String,
    val phone: String,
    val code: String,
    val brand: String,
    val role: String
)
