/*
 * Reports busy when either supplied lambda returns true, calling them afresh on each isBusy read,
 * so it never holds a stale value.
 */
package com.syrania.youxiaojiang.shop.ui.screens.login

class CustomerLoginInteractionGuard(
    private val loading: () -> Boolean,
    private val smsSending: () -> Boolean,
) {
    val isBusy: Boolean
        get() = loading() || smsSending()
}
