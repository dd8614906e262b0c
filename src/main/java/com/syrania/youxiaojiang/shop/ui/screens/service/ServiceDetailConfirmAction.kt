/*
 * When invoked, closes the quote confirmation dialog, marks the screen busy and launches execute
 * in the given scope, passing the order, request-token, loading and error states it holds so the
 * launched work can read and update them.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ServiceDetailConfirmAction(
    private val scope: CoroutineScope,
    private val confirmQuoteDialog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val id: Long,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmQuoteDialog.value = false
        // Set before the coroutine is launched, so the busy flag is already true when invoke
        // returns, before execute starts running.
        busy.value = true
        scope.launch {
            execute(context, id, busy, order, requestToken, loading, loadError, notFound, refreshError)
        }
    }
}
