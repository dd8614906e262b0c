/*
 * Handles a send tap by building a payload from the message and request id, posting it in the
 * given scope, and on success clearing the form, closing the dialog and going to "cs".
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendContactClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val contactMsg: MutableState<String>,
    private val contactRequestId: MutableState<String>,
    private val contactSending: MutableState<Boolean>,
    private val nav: NavController,
    private val contactDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // A null payload stops here with a toast, and the sending state is never set.
        val payload = salesRepContactPayload(contactMsg.value, contactRequestId.value) ?: run {
            Toast.makeText(ctx, "请输入1至1000字的消息内容", Toast.LENGTH_SHORT).show()
            return
        }
        contactSending.value = true
        scope.launch {
            try {
                NetworkModule.yxjP1Api.contactSalesRep(payload)
                Toast.makeText(ctx, "消息已进入人工客服会话", Toast.LENGTH_SHORT).show()
                contactMsg.value = ""
                // Replaced after success so the next message is not sent under the id just used.
                contactRequestId.value = UUID.randomUUID().toString()
                contactDialog.value = false
                nav.navigate("cs")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops when its scope is cancelled,
                // without showing a failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(ctx, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                contactSending.value = false
            }
        }
    }
}
