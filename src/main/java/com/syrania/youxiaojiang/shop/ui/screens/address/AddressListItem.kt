/*
 * Renders one address row: the entry at index gets a card whose select, edit, delete and
 * set-default callbacks are action objects bound to that entry, followed by a 10 dp gap.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AddressListItem(
    index: Int,
    items: List<AddressDto>,
    nav: NavController,
    scope: CoroutineScope,
    ctx: Context,
    listState: MutableState<List<AddressDto>>
) {
    val dto = items[index]
    // Only delete and set-default receive listState, since they replace the shown list after their
    // network calls.
    AddressCard(
        dto = dto,
        onSelect = BackWithSelectedAddress(nav, dto),
        onEdit = EditAddressAction(nav, dto),
        onDelete = DeleteAddressAction(scope, dto, ctx, listState),
        onSetDefault = SetDefaultAddressAction(scope, dto, ctx, listState)
    )
    Spacer(Modifier.height(10.dp))
}
