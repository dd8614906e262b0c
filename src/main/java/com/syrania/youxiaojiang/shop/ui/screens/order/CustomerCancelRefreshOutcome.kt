/*
 * Pairs a confirmed flag with a message string as one immutable result.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

data class CustomerCancelRefreshOutcome(
    val confirmed: Boolean,
    val message: String
)
