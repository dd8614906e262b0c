/*
 * Confirms the quote for one service order over the network and reports the outcome in a toast.
 * Busy is cleared first, whether the call succeeds or fails. On success, the order is reloaded by
 * calling reload with the same state holders the screen shares.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import java.util.concurrent.CancellationException

internal class ConfirmQuoteAction(
    private val context: Context,
    private val id: Long,
    private val busy: MutableState<Boolean>,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { NetworkModule.serviceApi.confirmQuote(id) }
            .also { busy.value = false }
            .onFailure {
                // runCatching also catches coroutine cancellation. Rethrowing it lets the calling
                // scope stop instead of showing an error toast.
                if (it is CancellationException) throw it
                Toast.makeText(context, serviceErrorText(it), Toast.LENGTH_LONG).show()
            }
            .onSuccess {
                Toast.makeText(context, "已确认报价", Toast.LENGTH_SHORT).show()
                reload(id, order, requestToken, loading, loadError, notFound, refreshError)
            }
    }
}
