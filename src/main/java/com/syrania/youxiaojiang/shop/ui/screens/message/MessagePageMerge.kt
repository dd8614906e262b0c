/*
 * Bundles merged message rows with whether more pages exist and the next page number.
 */
package com.syrania.youxiaojiang.shop.ui.screens.message

import com.syrania.youxiaojiang.shop.data.model.YxjMessage

internal data class MessagePageMerge(
    val rows: List<YxjMessage>,
    val hasMore: Boolean,
    val nextPage: Int,
)
