/*
 * Handles the confirm tap in the disable dialog. A blank password is rejected with a toast.
 * Otherwise it sets the saving flag and launches a coroutine that calls disableSelf with the typed
 * password. On success it toasts, hides the dialog and calls returnToLogin. On any Exception it
 * toasts the text from readableApiError. Either way, finally clears the saving flag.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 注销(二次确认)：空密码拦截/调 disableSelf/提示/关对话框/返登录/finally 复位。 */
internal class DisableConfirmAction(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val disablePasswordState: MutableState<String>,
    private val disableSavingState: MutableState<Boolean>,
    private val showDisableDialogState: MutableState<Boolean>,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        // isBlank also rejects input made only of whitespace, such as three spaces, before any
        // flag is set or request is sent.
        if (readDisablePassword(disablePasswordState).isBlank()) {
            Toast.makeText(ctx, "请输入当前登录密码", Toast.LENGTH_SHORT).show()
            return
        }
        writeDisableSaving(disableSavingState, true); scope.launch {
            try {
                NetworkModule.authApi.disableSelf(mapOf("password" to readDisablePassword(disablePasswordState)))
                Toast.makeText(ctx, "账户已注销", Toast.LENGTH_LONG).show()
                // The dialog is hidden and navigation happens only after disableSelf returns
                // without throwing; on failure the dialog stays open for another try.
                writeShowDisableDialog(showDisableDialogState, false); returnToLogin(nav)
            } catch (e: Exception) {
                Toast.makeText(ctx, readableApiError(e, "注销失败"), Toast.LENGTH_SHORT).show()
            } finally {
                writeDisableSaving(disableSavingState, false)
            }
        }
    }
}
