/*
 * Builds a save request body from the address form's state holders and sends it through the order
 * API. On success it shows a toast and leaves the screen by popping the back stack. On any
 * exception it shows a toast with the error message instead. The saving flag is reset in both
 * cases.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.api.NetworkModule

internal suspend fun saveAddress(
    isEdit: Boolean,
    addressId: Long?,
    ctx: Context,
    nav: NavController,
    name: MutableState<String>,
    phone: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String>,
    street: MutableState<String>,
    detail: MutableState<String>,
    tag: MutableState<String>,
    isDefault: MutableState<Boolean>,
    longitude: MutableState<Double?>,
    latitude: MutableState<Double?>,
    clientRequestId: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Longitude and latitude are passed as they are, and may be null. clearLocation is true
    // whenever hasServiceLocation rejects that coordinate pair.
    val body = mutableMapOf<String, Any?>(
        "name" to name.value,
        "phone" to phone.value,
        "province" to province.value,
        "city" to city.value,
        "district" to district.value,
        "street" to street.value,
        "detailAddr" to detail.value,
        "tag" to tag.value,
        "isDefault" to isDefault.value,
        "longitude" to longitude.value,
        "latitude" to latitude.value,
        "clearLocation" to !hasServiceLocation(latitude.value, longitude.value),
    )
    // 编辑时传 id，新增时传 clientRequestId
    if (isEdit) {
        // Editing requires a non-null addressId, because !! throws here before any request is
        // made.
        body["id"] = addressId!!
    } else {
        body["clientRequestId"] = clientRequestId.value
    }
    try {
        NetworkModule.orderApi.addressSave(body)
        Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
        nav.popBackStack()
    } catch (e: Exception) {
        Toast.makeText(ctx, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs after both success and failure, so the saving flag returns to false either
        // way.
        saving.value = false
    }
}
