package com.syrania.youxiaojiang.shop.data.store

/** A credential whose server logout is still pending. */
data class CustomerPendingLogout(
    val token: String,
    val tokenFingerprint: String,
    val sessionGeneration: Long,
)
