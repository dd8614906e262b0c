package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

/** Reload triggered by a lifecycle event. */
internal suspend fun observerReload(
    all: MutableState<List<ServiceOrderDto>>,
    requestToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    refreshError: MutableState<String?>,
) = reloadOrders(all, requestToken, loading, loadError, refreshError, forced = false)
