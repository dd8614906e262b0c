/*
 * Pairs a work number with the phone number an SMS goes to.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerSmsTarget(
    val workNo: String,
    val phone: String,
)
