/*
 * Retry entry point for the group-buy list, the same in effect as reloadOnStart.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.GroupBuy

/**
 * Passes the three state holders straight to reload and returns its result.
 */
internal suspend fun reloadOnRetry(
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<GroupBuy>>,
) = reload(loading, loadErr, list)
