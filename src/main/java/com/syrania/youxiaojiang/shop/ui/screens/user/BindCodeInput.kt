/*
 * Keeps only the digits of typed bind-code text and at most six of them, so "a1b2c3d4e5f6g7"
 * becomes "123456".
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

private class BindCodeInput(
  private val bindCode: MutableState<String>,
) : (String) -> Unit {
  public override fun invoke(it: String) {
    bindCode.value = it.filter { c -> c.isDigit() }.take(6)
  }
}
