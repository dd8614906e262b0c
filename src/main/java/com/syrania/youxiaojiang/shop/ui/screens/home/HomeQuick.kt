package com.syrania.youxiaojiang.shop.ui.screens.home

// 首页快捷入口：图标表情、标签、跳转目标，以及是否标记为热门。
internal data class HomeQuick(val emoji: String, val label: String, val dest: String, val hot: Boolean = false)
