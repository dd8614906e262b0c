package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun SubscriptionReloadEffect(
    retryKey: MutableState<Int>,
    reload: suspend () -> Unit,
) {
    // Runs on first composition and again whenever a retry bumps retryKey.
    LaunchedEffect(retryKey.value) {
        // A change of retryKey cancels any reload still running and starts a new one.
        reload()
    }
}
