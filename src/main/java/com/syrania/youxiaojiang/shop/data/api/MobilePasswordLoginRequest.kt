/*
 * Request body for a password login by work number and phone.
 */
package com.syrania.youxiaojiang.shop.data.api

data class MobilePasswordLoginRequest(
    val workNo: String,
    val phone: String,
    val password: String,
    val brand: String,
    val role: String
)
