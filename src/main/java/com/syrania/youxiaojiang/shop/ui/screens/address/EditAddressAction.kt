/*
 * Opens the edit screen for one address, routing by its id.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.AddressDto
import com.syrania.youxiaojiang.shop.ui.Routes

internal class EditAddressAction(
    private val nav: NavController,
    private val addr: AddressDto
) : () -> Unit {
    override fun invoke() {
        // The id goes to Routes.addressEdit as is, without a null check.
        nav.navigate(Routes.addressEdit(addr.id))
    }
}
