/*
 * Holds a phone number, password and brand, which defaults to "yxj" when omitted.
 */
package com.syrania.youxiaojiang.shop.data.api

data class CustomerPhonePasswordLoginRequest(
    val phone: String,
    val password: String,
    val brand: String = "yxj"
)
