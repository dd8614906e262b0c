/*
 * A shared action that does nothing, for order-card callbacks with no behavior to run.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

private object OrderCardNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
