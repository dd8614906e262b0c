package com.syrania.youxiaojiang.shop.data.store

/** Foreground session-transition result for the customer logout command. */
data class CustomerLogoutPreparation(
    val localLogoutCommitted: Boolean,
    val currentSessionLoggedOut: Boolean,
    val pendingRecorded: Boolean,
    val releaseLocalResources: Boolean,
)
