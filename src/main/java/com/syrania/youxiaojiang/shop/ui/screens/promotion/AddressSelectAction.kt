/*
 * Click handler that, when invoked, stores its fixed address id into the shared selection state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState

internal class AddressSelectAction(
    private val addressId: Long,
    private val selectedAddressId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedAddressId.value = addressId
    }
}
