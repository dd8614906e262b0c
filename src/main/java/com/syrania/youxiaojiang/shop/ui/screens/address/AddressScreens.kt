package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.ApiError
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.api.requireValidAddressList
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.Routes
import com.syrania.youxiaojiang.shop.ui.components.YxjCard
import com.syrania.youxiaojiang.shop.ui.components.YxjEmpty
import com.syrania.youxiaojiang.shop.ui.components.YxjGradientButton
import com.syrania.youxiaojiang.shop.ui.theme.YxjColor
import kotlinx.coroutines.launch

private const val MAX_SERVICE_LOCATION_ACCURACY_METERS = 100f

/**
 * A failed request takes priority over found, so a request error never shows NotFound or Ready,
 * even if found is true.
 */
internal fun classifyAddressEditorState(found: Boolean, requestFailed: Boolean): AddressEditorState =
    when {
        requestFailed -> AddressEditorState.Error
        found -> AddressEditorState.Ready
        else -> AddressEditorState.NotFound
    }

/** 收货地址列表：加载中、加载失败、无地址与地址列表四种状态。 */
@Composable
fun AddressListScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<AddressDto>>(emptyList()) }
    val refreshKey = remember { mutableStateOf(0) }
    val loadState = remember { mutableStateOf(AddressPageState.Loading) }
    // Runs once on entry and again each time refreshKey is incremented by a retry button.
    LaunchedEffect(refreshKey.value) {
        // Only a list with no addresses falls back to Loading. A refresh over existing addresses
        // keeps them on screen without a spinner.
        if (list.value.isEmpty()) loadState.value = AddressPageState.Loading
        try {
            // The list is replaced only when the fetch and validation both succeed. Any exception
            // leaves the previous addresses in place and only flips the state to Error.
            list.value = NetworkModule.orderApi.addressList().requireValidAddressList()
            loadState.value = AddressPageState.Ready
        } catch (_: Exception) { loadState.value = AddressPageState.Error }
    }
    Column(Modifier.fillMaxSize().background(YxjColor.bgPage)) {
        Row(Modifier.fillMaxWidth().background(YxjColor.primary)
            .padding(start = 8.dp, top = 24.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.clickable { nav.popBackStack() }.padding(8.dp), tint = Color.White)
            Text("收货地址", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        when {
            // Branch order matters. Loading and Error take over the whole area only while the list
            // is empty. An empty list after a successful load falls through to the add-address
            // prompt.
            loadState.value == AddressPageState.Loading && list.value.isEmpty() -> Box(
                Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                CircularProgressIndicator(color = YxjColor.primary)
            }
            loadState.value == AddressPageState.Error && list.value.isEmpty() -> Box(
                Modifier.weight(1f), Alignment.TopStart) {
                YxjEmpty(
                    "地址加载失败",
                    "未能读取云端地址，请检查网络后重试",
                    "重新加载",
                    { refreshKey.value++ },
                )
            }
            list.value.isEmpty() -> Box(Modifier.weight(1f), Alignment.TopStart) {
                YxjEmpty(
                    "暂无收货地址",
                    "添加常用地址下单更便捷",
                    "新增地址",
                    { nav.navigate(Routes.addressEdit()) },
                )
            }
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                // A failed refresh over existing addresses adds a retry banner above the old list
                // instead of hiding it.
                if (loadState.value == AddressPageState.Error) {
                    item { AddressLoadErrorItem(refreshKey) }
                }
                // Each row gets the current list value plus its index, and the shared state so the
                // row can replace the whole list after an action.
                items(list.value.size) { AddressListItem(list.value, it, nav, scope, context, list) }
            }
        }
        YxjGradientButton("+ 新增收货地址", { nav.navigate(Routes.addressEdit()) },
            Modifier.padding(12.dp).fillMaxWidth())
    }
}

/**
 * Screen-wide load state. It is judged together with whether the list is empty, never on its own.
 */
private enum class AddressPageState {
    Loading,
    Ready,
    Error,
}

@Composable
private fun AddressLoadErrorItem(refreshKey: MutableState<Int>) {
    YxjCard(Modifier.padding(bottom = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("刷新地址失败，仍先显示云端已验证的数据。", fontSize = 12.sp, color = YxjColor.dangerOrange)
            TextButton(onClick = { refreshKey.value++ }) {
                Text("重新加载")
            }
        }
    }
}

@Composable
private fun AddressListItem(
    list: List<AddressDto>,
    index: Int,
    nav: NavController,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    listState: MutableState<List<AddressDto>>,
) {
    val address = list[index]
    YxjCard(Modifier.padding(bottom = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text(address.receiverName, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(address.phone, fontSize = 13.sp, color = YxjColor.textSecondary)
            }
            Spacer(Modifier.height(4.dp))
            Text(address.fullAddress, fontSize = 12.sp, color = YxjColor.textSecondary)
            // Addresses without a service location are still listed and editable, but are flagged
            // for re-locating.
            if (!address.hasServiceLocation) {
                Spacer(Modifier.height(6.dp))
                Text("此地址缺少验证过的 GPS 服务定位，请编辑并重新定位后再使用", fontSize = 11.sp, color = YxjColor.dangerOrange, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Row {
                Text("编辑", color = YxjColor.primary, fontSize = 12.sp,
                    modifier = Modifier.clickable { nav.navigate(Routes.addressEdit(address.id)) }.padding(12.dp))
                Text("设为默认", color = YxjColor.moduleBlue, fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // The default is set first, then the full list is fetched again. The list
                        // changes only if both calls succeed. A failure in either leaves it as it
                        // was and shows a toast. loadState is not touched here.
                        scope.launch {
                            try {
                                NetworkModule.orderApi.setDefaultAddress(mapOf("address_id" to address.id))
                                listState.value = NetworkModule.orderApi.addressList().requireValidAddressList()
                            } catch (e: Exception) {
                                Toast.makeText(context, ApiError.message(e, "设置默认地址失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.padding(12.dp))
                Text("删除", color = YxjColor.dangerOrange, fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // Same pattern as setting the default. The deleted row disappears only
                        // once the refetched list arrives. If the list comes back empty, the
                        // screen switches to the add-address prompt.
                        scope.launch {
                            try {
                                NetworkModule.orderApi.deleteAddress(mapOf("address_id" to address.id))
                                listState.value = NetworkModule.orderApi.addressList().requireValidAddressList()
                            } catch (e: Exception) {
                                Toast.makeText(context, ApiError.message(e, "删除地址失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.padding(12.dp))
            }
        }
    }
}
