/*
 * Pairs a display label with a flag telling whether submission is allowed.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

data class CustomerReceiptAction(
    val label: String,
    val canSubmit: Boolean
)
