/*
 * Hands the chosen address id to the previous back-stack entry, then pops this screen.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

import androidx.navigation.NavController
import com.syrania.youxiaojiang.shop.data.model.AddressDto

internal class BackWithSelectedAddress(
    private val nav: NavController,
    private val addr: AddressDto
) : () -> Unit {
    override fun invoke() {
        // A null id throws, but only when a previous entry exists.
        nav.previousBackStackEntry?.savedStateHandle?.set("selectedAddressId", addr.id!!)
        nav.popBackStack()
    }
}
