/*
 * After a service submission, navigation pops the back stack to Routes.SERVICE_HOME using
 * PopUpToNotInclusive.
 */
package com.syrania.youxiaojiang.shop.ui.screens.service

import androidx.navigation.NavOptionsBuilder
import com.syrania.youxiaojiang.shop.ui.Routes

// 提交后导航时的选项：回退栈弹出至 "service" 路由。
internal object PopUpToServiceHome : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(navigate: NavOptionsBuilder): Unit =
        navigate.popUpTo(Routes.SERVICE_HOME, PopUpToNotInclusive)
}
