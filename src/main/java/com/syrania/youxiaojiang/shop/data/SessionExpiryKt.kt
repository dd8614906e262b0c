@file:JvmName("SessionExpiryKt")

package com.syrania.youxiaojiang.shop.data

import com.syrania.youxiaojiang.shop.data.store.CustomerAccountSession

/**
 * 仅当当前会话未登录且与事件中被清除的会话一致时，才处理该过期事件。
 */
fun shouldHandleCustomerSessionExpiry(
    event: CustomerSessionExpiryEvent,
    current: CustomerAccountSession,
): Boolean = !current.loggedIn && event.clearedSession == current
