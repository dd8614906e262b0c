/*
 * Writes the typed product name as-is; trimming happens only when the request is built.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class ProductNameSetter(
    private val productName: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        productName.value = it
    }
}
