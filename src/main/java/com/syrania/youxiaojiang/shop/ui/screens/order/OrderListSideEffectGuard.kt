/*
 * Side effects of the order list's buttons: the busy set that keeps one action per order, the
 * after-sale entry that re-reads the order before the item picker opens, and "再来一单", which puts
 * the order's items back into the cart through the cart API. A reorder that only partly reaches
 * the cart leaves the failed items pending, so the next tap adds only those.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.OrderApi
import com.syrania.youxiaojiang.shop.data.model.OrderDto
import com.syrania.youxiaojiang.shop.data.model.OrderItemDto
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import java.util.concurrent.CancellationException

internal object OrderListSideEffectGuard {

    /** Reserves the order for one action; false when it has no id or is already busy. */
    fun tryStartOrderAction(actionOrderIds: SnapshotStateList<Long>, orderId: Long?): Boolean {
        val id = orderId?.takeIf { it > 0L } ?: return false
        if (id in actionOrderIds) return false
        actionOrderIds += id
        return true
    }

    fun finishOrderAction(actionOrderIds: SnapshotStateList<Long>, orderId: Long?) {
        actionOrderIds.remove(orderId)
    }

    /** Sheet when the order still has items open to after-sale, else Failure with the cause. */
    suspend fun loadAfterSaleTarget(
        order: () -> OrderDto,
        loadRefundable: suspend (Long) -> List<OrderItemDto>,
    ): OrderListAfterSaleEntry = try {
        val orderId = order().id ?: error("订单编号缺失")
        val items = loadRefundable(orderId)
        if (items.isEmpty()) OrderListAfterSaleEntry.Failure(IllegalStateException("订单缺少可申请售后的商品明细"))
        else OrderListAfterSaleEntry.Sheet
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        OrderListAfterSaleEntry.Failure(e)
    }

    /**
     * Adds the order's items to the cart one by one. All added: the pending state is cleared and
     * the cart opens. Some failed: they stay pending for this order and a toast says how many.
     */
    suspend fun reorder(
        loadParts: suspend () -> List<ReorderPart>,
        edgeCases: ReorderEdgeCasesController,
        ui: ReorderOutcomeUi,
        order: OrderDto,
        context: Context,
    ) {
        val pending = edgeCases.pending?.takeIf { it.orderId == order.id && it.remaining.isNotEmpty() }
        val parts = pending?.remaining ?: try {
            loadParts()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ui.toast(AppErrorMessages.context.friendly(context, e))
            return
        }
        if (parts.isEmpty()) {
            ui.toast("订单中没有可再次购买的商品")
            return
        }
        val failed = mutableListOf<ReorderPart>()
        var lastError: Throwable? = null
        for (part in parts) {
            try {
                NetworkModule.orderApi.cartAdd(
                    mapOf("productId" to part.productId, "skuId" to part.skuId, "quantity" to part.quantity),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                failed += part
                lastError = e
            }
        }
        CartBadge.refresh()
        ui.setPending(ReorderPendingState(order.id, failed))
        if (failed.isEmpty()) {
            ui.toast("已加入购物车")
            ui.navigateCart()
        } else {
            val reason = lastError?.let { AppErrorMessages.context.friendly(context, it) }
            ui.toast("${failed.size} 件商品未能加入购物车：$reason，再点一次只补加这些商品")
        }
    }
}

internal sealed class OrderListAfterSaleEntry {
    object Sheet : OrderListAfterSaleEntry()
    class Failure(val exception: Throwable) : OrderListAfterSaleEntry()
}

/** One order line to put back into the cart. */
internal data class ReorderPart(val productId: Long, val skuId: Long, val quantity: Int)

/** Items of an order that did not reach the cart in the last reorder; empty when all did. */
internal data class ReorderPendingState(val orderId: Long?, val remaining: List<ReorderPart>)

internal interface ReorderOutcomeUi {
    fun toast(message: String)
    fun navigateCart()
    fun setPending(pending: ReorderPendingState)
}

internal class ReorderEdgeCasesController {
    var pending: ReorderPendingState? = null
        private set

    fun setPending(pending: ReorderPendingState) {
        this.pending = pending
    }
}

/** 再来一单的商品来源：重新读取订单，取出每行的商品、规格和数量。 */
internal class OrderReorderRepository(private val orderApi: OrderApi) {
    suspend fun orderReorder(orderId: Long?): List<ReorderPart> {
        val row = orderApi.orderDetail(orderId ?: error("订单编号缺失"))
        val items = (row["items"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        return items.mapIndexed { index, item ->
            ReorderPart(
                productId = ApiMappers.exactPositiveLong(item["productId"], "第 ${index + 1} 个商品编号"),
                skuId = ApiMappers.exactPositiveLong(item["skuId"], "第 ${index + 1} 个规格编号"),
                quantity = ApiMappers.exactPositiveInt(item["quantity"], "第 ${index + 1} 个商品数量"),
            )
        }
    }
}

/** 售后入口：重新读取订单，只在服务端仍允许售后时给出可选商品。 */
internal class OrderAfterSaleController(private val orderApi: OrderApi) {
    suspend fun loadRefundable(context: Context, orderId: Long): List<OrderItemDto> {
        val latest = ApiMappers.orderItem(orderApi.orderDetail(orderId))
        check(canApplyAfterSale(latest)) { latest.afterSaleBlockReason ?: "该订单暂不支持售后" }
        return latest.items.orEmpty().filter { (it.id ?: 0L) > 0L && (it.qty ?: 0) > 0 }
    }
}

internal object AppToast {
    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/** 面向用户的错误文案。 */
internal object AppErrorMessages {
    val context = ContextErrorMessages
}

internal object ContextErrorMessages {
    fun friendly(context: Context, error: Throwable): String = ApiError.message(error, "操作失败，请稍后重试")
}
