package com.syrania.youxiaojiang.shop.ui.screens.message

/**
 * Tab descriptor. The key identifies the tab. The label and icon are plain strings.
 */
internal data class MsgTab(val key: String, val label: String, val icon: String)
