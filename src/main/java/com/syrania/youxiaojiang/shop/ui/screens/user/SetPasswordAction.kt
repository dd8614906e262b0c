/*
 * Handles the confirm tap in the set-password dialog. A password shorter than 6 characters is
 * rejected with a toast. Otherwise it sets the saving flag and launches a coroutine that calls
 * setPassword with the value. Success toasts and closes the dialog, and an Exception toasts its
 * message. finally clears the flag on both paths.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 确定(设密码)：长度<6 拦截 / 调 authApi.setPassword / 提示并关弹窗 / failure 提示异常消息 / finally 复位。 */
internal class SetPasswordAction(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val newPwdState: MutableState<String>,
    private val pwdSavingState: MutableState<Boolean>,
    private val showPwdDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only length is checked, so six spaces pass here, unlike the isBlank check in
        // DisableConfirmAction.
        if (readNewPwd(newPwdState).length < 6) {
            Toast.makeText(ctx, "密码至少 6 位", Toast.LENGTH_SHORT).show()
            return
        }
        writePwdSaving(pwdSavingState, true); scope.launch {
            try {
                NetworkModule.authApi.setPassword(mapOf("password" to readNewPwd(newPwdState)))
                Toast.makeText(ctx, "密码已设置,下次可用手机号+密码登录", Toast.LENGTH_LONG).show()
                // The dialog closes only on success; after an exception it stays open so the user
                // can retry.
                writeShowPwdDialog(showPwdDialogState, false)
            } catch (e: Exception) {
                Toast.makeText(ctx, "设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                writePwdSaving(pwdSavingState, false)
            }
        }
    }
}
