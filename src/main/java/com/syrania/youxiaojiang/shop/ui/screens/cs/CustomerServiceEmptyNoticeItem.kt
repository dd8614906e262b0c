/*
 * Renders the placeholder row for a lazy list. It shows the shared screenNotice text when that is
 * set, and a fixed default prompt otherwise.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

internal class CustomerServiceEmptyNoticeItem(
    private val screenNotice: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading screenNotice.value during composition means a change to that state redraws this
        // row; a null value falls back to the built-in prompt.
        Text(
            text = screenNotice.value ?: "暂无客服消息，您可以直接描述问题或商品名称。",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            color = YxjColor.textSecondary,
            fontSize = 13.sp
        )
    }
}
