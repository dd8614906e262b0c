/*
 * Handles the bind-confirm click by turning the entered phone, code and password into a request,
 * then sending it to the bind-phone API in a coroutine. The saving flag is raised before the call
 * and cleared after it. On success the dialog closes and navigation returns to login, and any
 * failure is reported by toast.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsBindClickAction(
    private val scope: CoroutineScope,
    private val bindPhone: MutableState<String>,
    private val bindCode: MutableState<String>,
    private val bindPassword: MutableState<String>,
    private val context: Context,
    private val bindSaving: MutableState<Boolean>,
    private val showBindDialog: MutableState<Boolean>,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        // Failures from building the request surface as exceptions. Their message is toasted and
        // nothing is sent, so the saving flag is never set.
        val req = try {
            buildBindPhoneRequest(bindPhone.value, bindCode.value, bindPassword.value)
        } catch (ex: Throwable) {
            Toast.makeText(context, ex.message ?: "请完整填写换绑信息", Toast.LENGTH_SHORT).show()
            return
        }
        bindSaving.value = true
        scope.launch {
            try {
                NetworkModule.authApi.bindPhone(req)
                Toast.makeText(context, "绑定成功，请重新登录", Toast.LENGTH_LONG).show()
                showBindDialog.value = false
                returnToLogin(nav)
            } catch (ex: Exception) {
                Toast.makeText(context, readableApiError(ex, "绑定失败"), Toast.LENGTH_SHORT).show()
            } finally {
                // This runs in finally, so the button leaves its busy state after both success and
                // failure.
                bindSaving.value = false
            }
        }
    }
}
