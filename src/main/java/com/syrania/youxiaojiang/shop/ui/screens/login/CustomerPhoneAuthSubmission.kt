/*
 * Holds the form input for one sign-in attempt; which fields are sent depends on the mode.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerPhoneAuthSubmission(
    val mode: CustomerPhoneAuthMode,
    val phone: String,
    val code: String,
    val password: String,
    val confirmPassword: String,
    val deviceId: String
)
