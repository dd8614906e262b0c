/*
 * Click handler that hides the quote confirmation dialog by setting its shared state to false.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class ServiceDetailDismissQuoteDialog(
    private val confirmQuoteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmQuoteDialog.value = false
    }
}
