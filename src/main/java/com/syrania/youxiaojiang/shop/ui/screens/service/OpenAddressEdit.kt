/*
 * Opens the edit route for the current address when that address has a usable id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.Routes

/** 当前地址 id 有效（> 0）时跳转到地址编辑页。 */
internal class OpenAddressEdit(
    private val addr: MutableState<AddressDto?>,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        // No address, or an id of 0 or below, does nothing; an id of 5 navigates to
        // Routes.addressEdit(5).
        addr.value?.id?.takeIf { it > 0 }?.let { nav.navigate(Routes.addressEdit(it)) }
    }
}
