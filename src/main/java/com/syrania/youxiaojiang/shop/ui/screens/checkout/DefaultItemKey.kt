/*
 * Maps every item to a null key, whatever item is passed in.
 */
package com.syrania.youxiaojiang.shop.ui.screens.checkout

private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
