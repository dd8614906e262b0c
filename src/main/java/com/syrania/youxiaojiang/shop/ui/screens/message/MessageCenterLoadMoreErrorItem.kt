/*
 * Draws a two-line, centered retry footer inside a lazy list and turns the whole footer into a
 * button. It owns no state. The coroutine scope, page size, request token and every paging and
 * selection holder go straight to LoadMoreAction, which becomes the click handler, so a retry
 * reads and writes the same state the list screen uses.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.shop.data.model.YxjMessage
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

import kotlinx.coroutines.CoroutineScope

// List footer shown when loading the next page failed; tapping it retries.
@Composable
internal fun LazyItemScope.MessageCenterLoadMoreErrorItem(
    scope: CoroutineScope,
    pageSize: Int,
    requestToken: MutableIntState,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    messages: MutableState<List<YxjMessage>>,
    loadError: MutableState<String?>,
    loadMoreError: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selectedIdx: MutableState<Int>,
) {
    // clickable comes before padding, so the 12dp padding lies inside the tap target, and a touch
    // anywhere in the full-width row triggers LoadMoreAction.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = LoadMoreAction(
                    loadMoreScope = scope,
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
                ),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Failure notice at 11sp in the theme's error color, above the retry prompt.
        Text(
            text = "更多消息加载失败",
            fontSize = 11.sp,
            color = YxjColor.error,
        )
        // Retry prompt at the same size, but in the theme's primary color.
        Text(
            text = "点此重试",
            fontSize = 11.sp,
            color = YxjColor.primary,
        )
    }
}
