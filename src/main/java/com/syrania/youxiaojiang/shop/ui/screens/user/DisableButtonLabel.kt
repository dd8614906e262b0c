/*
 * Draws the confirm-disable button's text from the shared saving flag, so the label changes while
 * the disable request runs.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 确认注销按钮文案(随 disableSaving 切换)，使用 Hot 色。 */
internal class DisableButtonLabel(
    private val disableSavingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The flag is read during composition, so when DisableConfirmAction writes it this Text
        // recomposes; true shows the in-progress text and false shows the confirm text.
        Text(
            text = if (readDisableSaving(disableSavingState)) "处理中…" else "确认注销",
            color = YxjColor.hot,
        )
    }
}
