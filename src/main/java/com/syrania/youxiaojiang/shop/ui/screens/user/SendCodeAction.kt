/*
 * Requests a bind-phone SMS code for the current phone value and shows a toast with the outcome. A
 * successful send starts a 60-second resend countdown. bindSending marks the request in flight and
 * is cleared in finally whether the call succeeds or fails. The same coroutine then runs the
 * countdown, so bindCountdown and bindSending are shared with the label that shows them.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class SendCodeAction(
  private val scope: CoroutineScope,
  private val bindSending: MutableState<Boolean>,
  private val bindSaving: MutableState<Boolean>,
  private val bindCountdown: MutableIntState,
  private val ctx: Context,
  private val bindPhone: MutableState<String>,
) : () -> Unit {
  public override fun invoke() {
    // Ignores taps while a send or save is running or while the countdown is above zero, which
    // keeps one request in flight at a time.
    if (bindSending.value || bindSaving.value || bindCountdown.intValue > 0) return
    bindSending.value = true
    scope.launch {
      try {
        NetworkModule.authApi.bindPhoneSmsCode(
          mapOf("phone" to bindPhone.value),
        )
        Toast.makeText(ctx, "验证码已发送", Toast.LENGTH_SHORT).show()
        // Set only after the request returns, so a failed send leaves the countdown at 0 and the
        // loop below exits at once.
        bindCountdown.intValue = 60
      } catch (e: Exception) {
        Toast.makeText(ctx, readableApiError(e, "验证码发送失败"), Toast.LENGTH_SHORT).show()
      } finally {
        bindSending.value = false
      }
      // Tick the resend countdown down once per second.
      while (bindCountdown.intValue > 0) {
        delay(1000)
        bindCountdown.intValue -= 1
      }
    }
  }
}
