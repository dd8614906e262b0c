package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.VipDayProduct

/**
 * Keeps references to the state holders, not snapshots, so reload always updates the same live
 * screen state when invoked.
 */
private class VipDayReloadTask2(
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
