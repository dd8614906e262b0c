/*
 * Gives callers a first-page refresh that differs from LoadMoreAction only in passing reset as
 * true.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * It suspends in the caller's coroutine instead of launching its own, and it is visible only
 * within this file.
 */
private suspend fun refreshFirstPage(
    pageSize: Int,
    requestToken: MutableIntState,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<com.syrania.youxiaojiang.shop.data.model.YxjMessage>>,
    loadError: MutableState<String?>,
    loadMoreError: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selectedIdx: MutableState<Int>,
) = loadPage(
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
    reset = true
)
