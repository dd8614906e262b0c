/*
 * Callback that raises the shared banner retry counter by one on each call.
 */
package com.syrania.youxiaojiang.shop.ui.screens.home

import androidx.compose.runtime.MutableIntState

internal class BannerRetryAction(
    private val bannersRetry: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        bannersRetry.intValue++
    }
}
