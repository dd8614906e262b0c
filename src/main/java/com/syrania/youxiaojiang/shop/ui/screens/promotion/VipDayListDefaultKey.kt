package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * Yields null for every item, so no item gets a custom key.
 */
private object VipDayListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
