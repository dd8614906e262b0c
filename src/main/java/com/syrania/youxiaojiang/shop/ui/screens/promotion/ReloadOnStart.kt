/*
 * Start-time entry point that loads the group-buy list through reload.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.GroupBuy

/**
 * Same delegation as reloadOnRetry: the state holders pass through to reload unchanged.
 */
internal suspend fun reloadOnStart(
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<GroupBuy>>,
) = reload(loading, loadErr, list)
