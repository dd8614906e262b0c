/*
 * Loads the cart from the order API and applies changes to it through Compose state holders that
 * the cart screen owns. loadCartSnapshot fetches the rows and their revision, and refreshCart
 * copies a snapshot into the items, revision and loadError states and resets the cart badge.
 * mutateCart runs one mutation at a time on the given scope and then reloads through refreshCart.
 * replaceSelection sends a whole selection stamped with the current revision through mutateCart.
 * Callers must pass the same mutationBusy instance everywhere, because that flag is the only gate
 * between mutations.
 */
package com.syrania.youxiaojiang.shop.ui.screens.cart

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.ApiMappers
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.CartItemDto
import com.syrania.youxiaojiang.shop.data.model.CartSelectionRequest
import com.syrania.youxiaojiang.shop.data.store.CartBadge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 读取购物车明细与版本号。 */
internal suspend fun loadCartSnapshot(): CartSnapshot {
    // The same response supplies both the rows and the revision; a missing or non-string revision
    // throws, so no snapshot is built without one.
    val resp = NetworkModule.orderApi.cartList()
    return CartSnapshot(
        items = ApiMappers.cartList(resp),
        revision = resp["revision"] as? String ?: error("购物车版本缺失"),
    )
}

/** 重新拉取购物车；失败时保留原列表并记下错误。 */
internal suspend fun refreshCart(
    items: MutableState<List<CartItemDto>>,
    revision: MutableState<String>,
    loadError: MutableState<String?>
) {
    // On failure the old items and revision stay in place, so the screen keeps showing the last
    // good cart next to the error.
    try {
        val snapshot = loadCartSnapshot()
        items.value = snapshot.items
        revision.value = snapshot.revision
        loadError.value = null
        // The badge counts units, not rows, and a null qty adds 0: rows with qty 2, 3 and null
        // give a badge of 5.
        CartBadge.set(snapshot.items.sumOf { it.qty ?: 0 })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadError.value = ApiError.message(e, "购物车加载失败")
    }
}

/** 一次只跑一个改动；无论成败都以服务端购物车为准重新加载。 */
internal fun mutateCart(
    scope: CoroutineScope,
    mutationBusy: MutableState<Boolean>,
    context: Context,
    items: MutableState<List<CartItemDto>>,
    revision: MutableState<String>,
    loadError: MutableState<String?>,
    noticeMessage: String? = null,
    mutation: suspend () -> Unit
) {
    // A call made while another mutation is running is dropped, not queued.
    if (mutationBusy.value) return
    mutationBusy.value = true
    scope.launch {
        try {
            mutation()
            noticeMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, ApiError.message(e, "操作失败，请重试"), Toast.LENGTH_SHORT).show()
        } finally {
            // The reload runs on success, failure and cancellation alike, and the busy flag clears
            // only after that reload has finished.
            refreshCart(items, revision, loadError)
            mutationBusy.value = false
        }
    }
}

/** 以当前版本号提交整份勾选；版本冲突时服务端拒绝，随后重新加载。 */
internal fun replaceSelection(
    scope: CoroutineScope,
    mutationBusy: MutableState<Boolean>,
    revision: MutableState<String>,
    context: Context,
    items: MutableState<List<CartItemDto>>,
    loadError: MutableState<String?>,
    selectedIds: List<Long>
) {
    mutateCart(scope, mutationBusy, context, items, revision, loadError) {
        // The revision is read when the mutation runs, not when replaceSelection is called.
        NetworkModule.orderApi.cartSelection(CartSelectionRequest(revision.value, selectedIds))
    }
}

/** 其余条目保持原勾选状态，只改 itemId 这一条。 */
internal fun selectedIdsAfterToggle(items: List<CartItemDto>, itemId: Long, checked: Boolean): List<Long> =
    items.filter { if (it.id == itemId) checked else it.checked == true }.mapNotNull { it.id }
