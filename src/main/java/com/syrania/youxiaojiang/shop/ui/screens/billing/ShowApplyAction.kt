/*
 * Sets the apply flag to true; this callback can only show, never hide.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

private class ShowApplyAction(
    private val showApply: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showApply.value = true
    }
}
