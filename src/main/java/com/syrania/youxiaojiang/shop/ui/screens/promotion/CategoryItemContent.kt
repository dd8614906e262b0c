package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one category chip; tapping it selects that category.
 */
internal class CategoryItemContent(
    private val items: List<String>,
    private val selectedCat: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Selection is by string equality, so duplicate category names all show as selected.
        val selected = (cat == selectedCat.value)
        // The click handler is kept across recompositions as long as the category stays the same.
        val onClick = remember(cat) { { selectedCat.value = cat } }
        CategoryChip(cat, selected, onClick)
    }
}
