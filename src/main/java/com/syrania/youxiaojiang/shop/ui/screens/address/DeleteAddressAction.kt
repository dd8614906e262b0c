/*
 * Deletes one address on the server in a coroutine, and on success drops it from the shared list
 * state; any failure, including a null id, only shows a toast.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.api.NetworkModule
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAddressAction(
    private val scope: CoroutineScope,
    private val addr: AddressDto,
    private val ctx: Context,
    private val list: MutableState<List<AddressDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                NetworkModule.orderApi.addressRemove(addr.id!!)
                // Filters the list that is current when the call completes, not when it launched,
                // removing every entry with this id: ids [1,2,3] with 2 deleted leave [1,3].
                list.value = list.value.filter { it.id != addr.id }
                Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
