/*
 * Function object that stores its subscription into shared state when invoked, replacing any
 * earlier choice held there.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.shop.data.model.Subscription

internal class CancelForAction(
    private val subscription: Subscription,
    private val cancelFor: MutableState<Subscription?>,
) : () -> Unit {
    // Records the subscription chosen for cancelling.
    override fun invoke() {
        cancelFor.value = subscription
    }
}
