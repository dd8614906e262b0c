/*
 * Pairs a phone number with the purpose an SMS is sent for.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

data class CustomerPhoneSmsTarget(
    val phone: String,
    val purpose: String,
)
