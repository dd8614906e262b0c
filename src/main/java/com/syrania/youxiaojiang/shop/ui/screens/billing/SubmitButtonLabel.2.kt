package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/**
 * Button content that reads submitting, so the label changes while a request is in flight.
 */
private class SubmitButtonLabel(
    private val submitting: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (androidx.compose.foundation.layout.RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        Text(if (submitting.value) "提交中..." else "提交", color = YxjColor.primary)
    }
}
