package com.syrania.youxiaojiang.shop.ui.screens.service

/** Default item mapping that yields no value. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every input; the argument is never read.
     */
    override fun invoke(item: Any?): Nothing? = null
}
