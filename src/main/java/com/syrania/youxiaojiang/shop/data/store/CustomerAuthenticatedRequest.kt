package com.syrania.youxiaojiang.shop.data.store

/**
 * One immutable unit for a customer API request: the bearer credential used for the
 * request together with the account generation that produced it.
 */
class CustomerAuthenticatedRequest(
    val bearerToken: String?,
    val account: CustomerAccountSession,
)
