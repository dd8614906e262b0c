/*
 * Label for the send button that switches to the in-progress text while the shared sending state
 * is true and recomposes when that state changes.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor

@Composable
internal fun RowScope.SendButtonLabel(contactSending: MutableState<Boolean>) {
    Text(if (contactSending.value) "发送中…" else "发送", color = YxjColor.primary)
}
