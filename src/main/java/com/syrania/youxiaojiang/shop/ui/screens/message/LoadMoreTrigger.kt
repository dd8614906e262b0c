/*
 * Collects the last-visible item index from the message list and, once it nears the end, requests
 * the next page through loadPage with reset false. It passes its shared Compose states to
 * loadPage, so the loading, paging and error flags that loadPage sets decide whether later
 * emissions fire again.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.YxjMessage
import kotlinx.coroutines.flow.FlowCollector

/** 滚至倒数第 3 条视窗内触发 loadPage(reset=false) 拉下页 */
internal class LoadMoreTrigger(
    private val messagesState: MutableState<List<YxjMessage>>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val loadMoreErrorState: MutableState<String?>,
    private val pageSize: Int,
    private val requestTokenState: MutableIntState,
    private val pageState: MutableState<Int>,
    private val loadErrorState: MutableState<String?>,
    private val selectedIdxState: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(last: Int) {
        val msgs = messagesState.value
        // With 20 messages, indices 17 to 19 trigger a load, and the last >= 0 check drops the -1
        // reported when nothing is visible.
        if (last >= 0 && last >= msgs.size - 3 &&
            hasMoreState.value && !loadingState.value &&
            !loadingMoreState.value && loadMoreErrorState.value == null
        ) {
            // loadMoreError gate：拉下页失败后锁，不自动重试
            loadPage(pageSize, requestTokenState, pageState, hasMoreState, messagesState,
                loadErrorState, loadMoreErrorState, loadingMoreState, loadingState,
                selectedIdxState, reset = false)
        }
    }
}
