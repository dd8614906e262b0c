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
