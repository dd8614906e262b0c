/*
 * Marks one address as the default by saving the whole record again with isDefault set, then
 * updates the shared list so only entries with its id are flagged; any failure only shows a toast.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetDefaultAddressAction(
    private val scope: CoroutineScope,
    private val addr: AddressDto,
    private val ctx: Context,
    private val list: MutableState<List<AddressDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Null text fields go out as empty strings, while longitude and latitude are sent
                // as they are; a null id throws inside the try and ends in the failure toast.
                NetworkModule.orderApi.addressSave(
                    mapOf(
                        "id" to addr.id!!,
                        "name" to (addr.name ?: ""),
                        "phone" to (addr.phone ?: ""),
                        "province" to (addr.province ?: ""),
                        "city" to (addr.city ?: ""),
                        "district" to (addr.district ?: ""),
                        "street" to (addr.street ?: ""),
                        "detailAddr" to (addr.detail ?: ""),
                        "longitude" to addr.longitude,
                        "latitude" to addr.latitude,
                        "isDefault" to true
                    )
                )
                // Clears the flag on every other entry: ids [1,2,3] with 1 as default and 3 chosen
                // end with only 3 as default.
                list.value = list.value.map { it.copy(isDefault = it.id == addr.id) }
                Toast.makeText(ctx, "已设为默认", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
