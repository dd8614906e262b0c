/*
 * Holds a customer's work number and phone, compared by value as a data class.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerLoginIdentity(
    val workNo: String,
    val phone: String,
)
