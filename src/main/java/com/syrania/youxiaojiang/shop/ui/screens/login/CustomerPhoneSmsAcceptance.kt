/*
 * Holds an accepted SMS request's purpose and its retry delay in seconds.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerPhoneSmsAcceptance(
    val purpose: String,
    val retryAfterSeconds: Int,
)
