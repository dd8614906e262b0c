package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class CreateQuoteDialogButtonText(
    private val submitting: androidx.compose.runtime.MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reads submitting, so the label switches to the in-progress text while a submit runs.
        androidx.compose.material3.Text(if (submitting.value) "提交中..." else "提交", color = com.syrania.youxiaojiang.shop.ui.theme.YxjColor.Primary)
    }
}
