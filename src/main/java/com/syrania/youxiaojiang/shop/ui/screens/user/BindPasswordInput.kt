/*
 * Stores typed bind-password text in its state, dropping anything past 128 characters.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

private class BindPasswordInput(
  private val bindPassword: MutableState<String>,
) : (String) -> Unit {
  public override fun invoke(it: String) {
    bindPassword.value = it.take(128)
  }
}
