/*
 * A text-change callback for the new-password field; edits over 32 characters are ignored and
 * leave the state unchanged.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import androidx.compose.runtime.MutableState

/** 新密码输入变更（长度 <=32 才写入）。 */
internal class NewPasswordChange(
    private val newPwdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // 33 characters are rejected as a whole rather than truncated to 32.
        if (it.length <= 32) {
            writeNewPwd(newPwdState, it)
        }
    }
}
