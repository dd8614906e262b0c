package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.VipDayProduct

/**
 * Captures the state holders themselves; every invocation passes them to reload, which updates the
 * state the screen currently shows.
 */
private class VipDayReloadTask3(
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
