/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.syrania.youxiaojiang.shop.ui.screens.order

/** 空操作回调。 */
internal object OrderTabCardNoOp : () -> Unit {
    override fun invoke() {}
}
