package com.syrania.youxiaojiang.shop.ui.screens.promotion

/** 拼团详情当前应显示的内容 */
enum class GroupBuyDetailPresentation { Loading, Error, Content }
