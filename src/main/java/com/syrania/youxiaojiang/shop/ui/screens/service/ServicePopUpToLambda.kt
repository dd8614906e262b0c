package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.NavOptionsBuilder

// 提交后导航时的选项：回退栈弹出至 "service" 路由。
internal object ServicePopUpToLambda : Function1<NavOptionsBuilder, Unit> {
    /**
     * The "service" string must match that destination's registered route exactly.
     */
    override fun invoke(navigate: NavOptionsBuilder): Unit =
        navigate.popUpTo("service", PopUpToNotInclusive)
}
