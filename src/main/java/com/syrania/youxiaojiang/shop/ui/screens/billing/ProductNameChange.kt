/*
 * Stores the typed product name unchanged; blank checks and trimming happen at submit.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class ProductNameChange(private val productName: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        productName.value = it
    }
}
