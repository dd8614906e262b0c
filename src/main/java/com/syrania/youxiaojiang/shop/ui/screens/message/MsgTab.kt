package com.syrania.youxiaojiang.shop.ui.screens.message

/**
 * File-private tab descriptor. The key identifies the tab. The label and icon are plain strings.
 */
private data class MsgTab(val key: String, val label: String, val icon: String)
