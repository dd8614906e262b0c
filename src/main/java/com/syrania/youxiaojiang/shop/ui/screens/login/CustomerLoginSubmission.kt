/*
 * Bundles login form input: both password and code are always carried, beside the passwordMode
 * flag.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerLoginSubmission(
    val workNo: String,
    val phone: String,
    val passwordMode: Boolean,
    val password: String,
    val code: String,
)
