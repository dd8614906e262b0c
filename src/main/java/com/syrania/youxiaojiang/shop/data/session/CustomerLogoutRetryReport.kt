/*
 * Tallies one retry pass over pending logouts, or marks it deferred behind a login.
 */
package com.syrania.youxiaojiang.shop.data.session

data class CustomerLogoutRetryReport(
    val attempted: Int,
    val revoked: Int,
    val protectedSameToken: Int,
    val failed: Int,
    val deferredForLogin: Boolean
)
