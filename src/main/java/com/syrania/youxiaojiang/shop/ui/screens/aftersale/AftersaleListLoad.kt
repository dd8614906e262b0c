/*
 * Loads the after-sale list by passing the loading, failure and records states straight to the
 * screen reload routine.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.CustomerAfterSaleDto

/**
 * 售后列表 · 拉取列表。
 */
internal suspend fun aftersaleListLoad(
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    records: MutableState<List<CustomerAfterSaleDto>>,
) {
    aftersaleListScreenReload(loading, loadFailed, records)
}
