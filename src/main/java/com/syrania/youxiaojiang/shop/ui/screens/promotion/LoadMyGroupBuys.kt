/*
 * Suspends while delegating entirely to reload, passing along the same loading, error and list
 * state holders.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.MyGroupBuy

internal suspend fun loadMyGroupBuys(
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    list: MutableState<List<MyGroupBuy>>,
) {
    reload(loading, loadErr, list)
}
