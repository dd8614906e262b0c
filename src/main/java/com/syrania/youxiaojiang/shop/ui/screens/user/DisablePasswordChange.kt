/*
 * A text-change callback for the disable password field that ignores any edit longer than 64
 * characters and keeps the previous value.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

/** 注销当前密码输入变更（长度 <=64 才写入）。 */
internal class DisablePasswordChange(
    private val disablePasswordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A 64-character value is stored; a 65-character paste is dropped whole, not cut down to
        // 64.
        if (it.length <= 64) {
            writeDisablePassword(disablePasswordState, it)
        }
    }
}
