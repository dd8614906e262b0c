package com.syrania.youxiaojiang.shop.ui.screens.promotion

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.shop.data.model.AiFaq

// Collapses the FAQ if it is the expanded one, otherwise expands it.
internal class ToggleFaqExpanded(
    private val faq: AiFaq,
    private val expandedFaqId: MutableState<Long?>
) : Function0<Unit> { override fun invoke() { expandedFaqId.value = if (expandedFaqId.value == faq.id) null else faq.id } }
