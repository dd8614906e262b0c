/*
 * Runs a non-forced reloadOrders pass over the shared order list, request token, loading flag and
 * error states.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

/**
 * Suspends, so it needs a coroutine.
 */
internal suspend fun launchReload(
    all: MutableState<List<ServiceOrderDto>>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    refreshError: MutableState<String?>,
) = reloadOrders(all, requestToken, loading, loadError, refreshError, forced = false)
