/*
 * Picks the send-code button text from the countdown and sending states that the send action
 * updates, recomposing as they change.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SendCodeLabel(
  private val bindCountdown: MutableIntState,
  private val bindSending: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke(scope: RowScope): Unit = with(scope) {
    Text(
      when {
        bindCountdown.intValue > 0 -> "${bindCountdown.intValue}s"
        bindSending.value -> "发送中…"
        else -> "获取验证码"
      },
    )
  }
}
