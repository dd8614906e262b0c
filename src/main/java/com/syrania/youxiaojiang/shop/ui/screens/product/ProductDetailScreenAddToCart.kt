/*
 * Adds the selected SKU to the cart through the order API, then tracks the event, refreshes
 * CartBadge and shows a toast. Failures also refresh the badge, and addingState(false) runs on
 * every exit path, including cancellation.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

import android.content.Context
import android.widget.Toast

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.ProductDto
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import com.syrania.youxiaojiang.shop.util.Tracker
import java.util.concurrent.CancellationException

/**
 * 把当前商品的选中 SKU 加入购物车。
 * 成功或失败都会刷新 CartBadge,结束时经 addingState 把加入中状态复位。
 */
internal suspend fun addToCart(
    pid: Long?,
    sid: Long?,
    ctx: Context,
    qtyState: () -> Int,
    productState: () -> ProductDto?,
    addingState: (Boolean) -> Unit,
) {
    try {
        // A null pid or sid throws NullPointerException here, which the catch below turns into a
        // failure toast.
        NetworkModule.orderApi.cartAdd(
            mapOf(
                "productId" to pid!!,
                "skuId" to sid!!,
                "quantity" to qtyState(),
            ),
        )
        Tracker.addCart(pid, productState()?.title)
        CartBadge.refresh()
        Toast.makeText(ctx, "已加入购物车", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of showing a failure toast.
        if (e is CancellationException) throw e
        CartBadge.refresh()
        Toast.makeText(ctx, "加入失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        addingState(false)
    }
}
