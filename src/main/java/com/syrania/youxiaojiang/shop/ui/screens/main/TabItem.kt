/*
 * Holds one tab's key, label, and its selected and unselected icons.
 */
package com.syrania.youxiaojiang.shop.ui.screens.main

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val key: String,
    val label: String,
    val selected: ImageVector,
    val unselected: ImageVector,
)
