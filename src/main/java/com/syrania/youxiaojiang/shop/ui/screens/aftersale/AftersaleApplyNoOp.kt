/*
 * Single stateless callback object whose invocation does nothing.
 */
package com.syrania.youxiaojiang.shop.ui.screens.aftersale

internal object AftersaleApplyNoOp : () -> Unit {
    override fun invoke() = Unit
}
