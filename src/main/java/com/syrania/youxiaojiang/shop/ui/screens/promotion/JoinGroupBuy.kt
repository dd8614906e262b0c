/*
 * Submits a join request for a group buy and acts on the response. If the response yields a ready
 * order, it leaves the detail and opens that order. Otherwise it reopens the detail and reloads
 * the list. The joining flag brackets the whole call, and closeDetail, openDetail and reload
 * receive the caller's state holders, so the caller's detail and list follow the outcome. A failed
 * request is reported with a toast and then handled like the non-ready path, while coroutine
 * cancellation is rethrown.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavController

import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.GroupBuy
import com.syrania.youxiaojiang.shop.data.model.GroupBuyDetail
import com.syrania.youxiaojiang.shop.data.model.GroupBuyJoinRequest
import com.syrania.youxiaojiang.shop.ui.Routes
import java.util.concurrent.CancellationException

/**
 * 提交参团（已参团时即修改收货地址）。
 *
 * - 返回已就绪订单时关闭详情并跳转订单详情；
 * - 否则提示后重开详情，再刷新拼团列表；
 * - 失败时提示错误，同样重开详情并刷新列表。
 */
internal suspend fun joinGroupBuy(
    detail: GroupBuyDetail,
    id: Long,
    addressId: Long,
    ctx: Context,
    nav: NavController,
    joining: androidx.compose.runtime.MutableState<Boolean>,
    joinQty: androidx.compose.runtime.MutableIntState,
    detailRequestGeneration: androidx.compose.runtime.MutableIntState,
    detailFor: androidx.compose.runtime.MutableState<Long?>,
    detailState: androidx.compose.runtime.MutableState<GroupBuyDetail?>,
    detailError: androidx.compose.runtime.MutableState<String?>,
    detailLoading: androidx.compose.runtime.MutableState<Boolean>,
    addressLoading: androidx.compose.runtime.MutableState<Boolean>,
    addressError: androidx.compose.runtime.MutableState<String?>,
    addresses: androidx.compose.runtime.MutableState<List<com.syrania.youxiaojiang.shop.data.model.AddressDto>>,
    selectedAddressId: androidx.compose.runtime.MutableState<Long?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadErr: androidx.compose.runtime.MutableState<String?>,
    list: androidx.compose.runtime.MutableState<List<GroupBuy>>,
) {
    // Set before any network work and cleared in the finally block, so it returns to false after
    // success, failure or cancellation.
    joining.value = true
    try {
        try {
            val myParticipant = detail.myParticipant
            // An existing participant's quantity wins over the picker: if myParticipant.qty is 3
            // and joinQty holds 5, then 3 is sent, so a repeat submit keeps the quantity.
            val qty = myParticipant?.qty ?: joinQty.intValue
            val result = NetworkModule.yxjP3Api.joinGroupbuy(
                id,
                GroupBuyJoinRequest(qty = qty, addressId = addressId),
            )
            // A non-null id selects the navigation branch; null leads to the toast, reopen and
            // reload path.
            val readyId = groupBuyReadyOrderId(result.groupStatus, result.orderReady, result.orderId)
            if (readyId != null) {
                // 订单已就绪 → 关闭详情并直接进入订单详情。
                Toast.makeText(ctx, "已成团，货到付款订单已进入审核", Toast.LENGTH_SHORT).show()
                closeDetail(
                    detailRequestGeneration,
                    detailFor,
                    detailState,
                    detailError,
                    detailLoading,
                    addressLoading,
                )
                nav.navigate(Routes.orderDetail(readyId))
            } else {
                // 已参团时再次提交只是修改收货地址。
                Toast.makeText(
                    ctx,
                    if (detail.isJoined) "收货地址已更新" else "参团信息已记录；库存未锁定，成团时将按实时库存再次核验",
                    Toast.LENGTH_SHORT,
                ).show()
                // The detail is reopened for the same id first, and only then is the list
                // reloaded.
                openDetail(
                    detailRequestGeneration, detailFor, detailState, detailError, joinQty,
                    detailLoading, addressLoading, addressError, addresses, selectedAddressId,
                    id,
                )
                reload(loading, loadErr, list)
            }
        } catch (e: Exception) {
            // Coroutine cancellation arrives as this exception type, so it is rethrown to let
            // cancellation propagate instead of showing a failure toast and reopening the detail.
            if (e is CancellationException) throw e
            Toast.makeText(ctx, "参团失败: ${e.message}", Toast.LENGTH_SHORT).show()
            openDetail(
                detailRequestGeneration, detailFor, detailState, detailError, joinQty,
                detailLoading, addressLoading, addressError, addresses, selectedAddressId,
                id,
            )
            reload(loading, loadErr, list)
        }
    } finally {
        joining.value = false
    }
}
