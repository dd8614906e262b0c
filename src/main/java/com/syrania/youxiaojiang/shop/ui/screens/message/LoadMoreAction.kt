/*
 * Turns a load-more request into a plain no-argument callback, so a UI element can trigger it
 * without holding the screen's list state itself. Calling it starts a coroutine that hands all the
 * shared states to loadPage with reset set to false.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.launch

/**
 * The states are shared with whoever built this action, so any writes loadPage makes show up
 * directly in that holder's state.
 */
internal class LoadMoreAction(
    private val loadMoreScope: kotlinx.coroutines.CoroutineScope,
    private val pageSize: Int,
    private val requestToken: MutableIntState,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val messages: MutableState<List<com.syrania.youxiaojiang.shop.data.model.YxjMessage>>,
    private val loadError: MutableState<String?>,
    private val loadMoreError: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val selectedIdx: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine and returns at once, so repeated taps start
        // separate loadPage runs on the same states.
        loadMoreScope.launch {
            loadPage(
                pageSize = pageSize,
                requestToken = requestToken,
                page = page,
                hasMore = hasMore,
                messages = messages,
                loadError = loadError,
                loadMoreError = loadMoreError,
                loadingMore = loadingMore,
                loading = loading,
                selectedIdx = selectedIdx,
                reset = false
            )
        }
    }
}
