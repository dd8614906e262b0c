package com.syrania.youxiaojiang.shop.data

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession

/** 表示顾客登录会话已过期，并携带被清除的会话。 */
data class CustomerSessionExpiryEvent(
    /** 过期时被清除的会话。 */
    val clearedSession: CustomerAccountSession,
    /** 呈现给用户的登录过期说明。 */
    val message: String = "登录已过期，请重新登录",
)
