/*
 * Copies the entered text unchanged into the shared note state.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class NoteSetter(
    private val note: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        note.value = it
    }
}
