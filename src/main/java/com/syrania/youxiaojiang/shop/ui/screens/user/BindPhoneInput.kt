/*
 * Keeps only the digits of typed phone text, capped at eleven, so "a1 2-b3" becomes "123".
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

private class BindPhoneInput(
  private val bindPhone: MutableState<String>,
) : (String) -> Unit {
  public override fun invoke(it: String) {
    bindPhone.value = it.filter { c -> c.isDigit() }.take(11)
  }
}
