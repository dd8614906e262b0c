/*
 * Four display states the group-buy list can be shown in.
 */
package com.syrania.youxiaojiang.shop.ui.screens.promotion

enum class MyGroupBuyPresentation {
    Loading,
    Error,
    Empty,
    Content
}
