/*
 * Sets the shared tab index state to the fixed index this callback was built with.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

private class SelectTabAction(
    private val index: Int,
    private val tabIdx: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        tabIdx.value = index
    }
}
