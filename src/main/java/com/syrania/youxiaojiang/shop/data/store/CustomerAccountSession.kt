package com.syrania.youxiaojiang.shop.data.store

/** One customer account generation; only a fingerprint of the token is kept. */
data class CustomerAccountSession(
    val ownerUid: Long,
    val generation: Long,
    val tokenFingerprint: String,
    val loggedIn: Boolean,
)
