/*
 * Raw stored session fields, plus whether every present value had the expected type.
 */
package com.syrania.youxiaojiang.shop.data.store

data class CustomerStoredSession(
    val token: String?,
    val ownerUid: Long,
    val generation: Long,
    val validTypes: Boolean,
)
