/*
 * Stores the typed note as-is; trimming happens at submit.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

internal class NoteChange(private val note: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { note.value = it }
}
