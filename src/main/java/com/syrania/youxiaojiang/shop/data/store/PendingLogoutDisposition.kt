/*
 * Three named outcomes for a pending logout; no behaviour is attached here.
 */
package com.syrania.youxiaojiang.shop.data.store

enum class PendingLogoutDisposition {
    GONE,
    PROTECT_CURRENT_TOKEN,
    REVOKE
}
