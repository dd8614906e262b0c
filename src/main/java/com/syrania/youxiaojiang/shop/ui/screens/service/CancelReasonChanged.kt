/*
 * Stores typed cancel-reason text in shared state, keeping at most its first 200 characters.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState

internal class CancelReasonChanged(
    private val cancelReason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        cancelReason.value = it.take(200)
    }
}
