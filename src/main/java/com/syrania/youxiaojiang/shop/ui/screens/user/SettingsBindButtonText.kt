/*
 * Supplies the bind button label from a shared saving flag, showing a busy label while it is true
 * and the confirm label otherwise.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SettingsBindButtonText(private val bindSaving: MutableState<Boolean>) {
    @Composable fun RowScope.invoke() { Text(if (bindSaving.value) "绑定中…" else "确认绑定") }
}
