package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.VipDayProduct

/**
 * Holds the state holders rather than their values, so each run of reload writes into the screen's
 * live state.
 */
private class VipDayReloadTask(
    private val loadRequestVersion: MutableLongState,
    private val loading: MutableState<Boolean>,
    private val loadErr: MutableState<String?>,
    private val list: MutableState<List<VipDayProduct>>,
    private val claimedToday: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        reload(loadRequestVersion, loading, loadErr, list, claimedToday)
    }
}
