/*
 * Reloads one order's details by calling reload with the screen's shared state holders and true as
 * the final argument. That argument is the only difference from PlainReload.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto

internal class ForcedReload(
    private val id: Long,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        reload(id, order, requestToken, loading, loadError, notFound, refreshError, true)
    }
}
