/*
 * Lists the five body states SearchScreen can show, from the initial prompt to results.
 */
package com.syrania.youxiaojiang.shop.ui.screens.product

/**
 * SearchScreen 主体内容的显示状态。
 */
enum class SearchContentState {
    PROMPT,
    LOADING,
    ERROR,
    EMPTY,
    CONTENT,
}
