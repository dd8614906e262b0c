/*
 * Pairs the selected ids with the revision string the caller expects.
 */
package com.syrania.youxiaojiang.shop.data.model

data class CartSelectionRequest(
    val expectedRevision: String,
    val selectedIds: List<Long>
)
