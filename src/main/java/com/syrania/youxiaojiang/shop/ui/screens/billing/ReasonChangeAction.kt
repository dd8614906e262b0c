/*
 * Copies each edit into the reason state, but ignores any text longer than 200 characters, so the
 * previous value stays.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

private class ReasonChangeAction(
    private val reason: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        if (text.length <= 200) {
            reason.value = text
        }
    }
}
