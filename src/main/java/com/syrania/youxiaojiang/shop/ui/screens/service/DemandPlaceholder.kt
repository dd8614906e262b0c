/*
 * Decorates the demand input: while the shared demand text is empty it draws a hint, then it draws
 * the inner field content.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

/** 需求描述为空时显示占位文案。 */
internal class DemandPlaceholder(private val demand: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (demand.value.isEmpty()) {
            Text(
                "请描述需要维修/安装的设备与故障现象，方便师傅备件上门",
                color = YxjColor.textHint,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        // Drawn in both cases, so the field stays editable with or without the hint.
        inner()
    }
}
