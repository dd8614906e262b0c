/*
 * Stores typed text as the address ID with every non-digit dropped, so "a1-2" becomes "12".
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class AddressIdDigitsFilter(
    private val addressIdText: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(t: String) {
        addressIdText.value = t.filter { it.isDigit() }
    }
}
