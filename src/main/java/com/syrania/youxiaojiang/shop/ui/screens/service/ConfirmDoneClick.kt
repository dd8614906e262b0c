/*
 * Handles the confirm-acceptance click: it closes the dialog, marks the screen busy, and in the
 * given scope posts the acceptance, including a cash amount only for cash on delivery. On success,
 * the returned order replaces the shown one, a toast appears and the order is reloaded. On
 * failure, only an error toast is shown and no reload happens.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ServiceAcceptanceRequest
import com.syrania.youxiaojiang.shop.data.model.ServiceOrderDto
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认验收的点击处理：货到付款时一并提交收到的现金金额（保留两位小数）。
 */
internal class ConfirmDoneClick(
    private val scope: CoroutineScope,
    private val confirmDoneDialog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val acceptingCod: Boolean,
    private val acceptingAmount: Double,
    private val ctx: Context,
    private val id: Long,
    private val order: MutableState<ServiceOrderDto?>,
    private val requestToken: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val notFound: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmDoneDialog.setConfirmDoneDialog(false)
        busy.setBusy(true)
        scope.launch {
            val acceptanceAmount: BigDecimal? = if (acceptingCod) {
                // BigDecimal.valueOf works from the double's shortest decimal text, so 12.345
                // stays 12.345 and HALF_UP rounds it to 12.35; for other orders the amount is
                // null.
                BigDecimal.valueOf(acceptingAmount).setScale(2, RoundingMode.HALF_UP)
            } else null
            val r = runCatching {
                NetworkModule.serviceApi.confirmDone(
                    id,
                    ServiceAcceptanceRequest(acceptanceAmount),
                )
            }
            // Busy is cleared before either branch runs, so a failed request also frees the UI.
            busy.setBusy(false)
            r.onSuccess {
                order.setOrder(it)
                Toast.makeText(ctx, if (acceptingCod) "已确认现金付款并完成验收" else "验收成功，感谢使用", Toast.LENGTH_SHORT).show()
                // 重新加载订单详情
                reloadOrder(id, order, requestToken, loading, loadError, notFound, refreshError)
            }.onFailure {
                Toast.makeText(ctx, it.serviceErrorText(), Toast.LENGTH_LONG).show()
            }
        }
    }
}
