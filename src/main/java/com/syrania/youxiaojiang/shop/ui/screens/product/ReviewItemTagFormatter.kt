package com.syrania.youxiaojiang.shop.ui.screens.product

/**
 * 评价标签格式化:给每个标签加上 "#" 前缀。
 */
internal val ReviewItemTagFormatter: (String) -> CharSequence =
    { t: String -> "#$t" }
