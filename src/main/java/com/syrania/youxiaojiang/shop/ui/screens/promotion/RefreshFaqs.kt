/*
 * Refreshes the FAQ list by calling loadFaqs with all the shared FAQ state and the category
 * currently selected.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.AiFaq

// Reloads the FAQ list for the currently selected category.
internal suspend fun refreshFaqs(
    faqRequestToken: MutableIntState,
    faqLoading: MutableState<Boolean>,
    faqError: MutableState<String?>,
    faqs: MutableState<List<AiFaq>>,
    expandedFaqId: MutableState<Long?>,
    selectedCat: MutableState<String>,
    categories: MutableState<List<String>>
) {
    // The category argument is selectedCat's value as read when the refresh starts.
    loadFaqs(faqRequestToken, faqLoading, faqError, faqs, expandedFaqId, selectedCat, categories, selectedCat.value)
}
