/*
 * A String callback that discards whatever text it receives.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

internal object IgnoreTextChange : Function1<String, Unit> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") message: String) = Unit
}
