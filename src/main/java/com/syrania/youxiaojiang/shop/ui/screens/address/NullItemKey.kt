/*
 * A function that maps any value, including null, to null.
 */
package com.syrania.youxiaojiang.shop.ui.screens.address

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
