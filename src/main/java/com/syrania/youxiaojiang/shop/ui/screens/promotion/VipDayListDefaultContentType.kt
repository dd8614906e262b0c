package com.syrania.youxiaojiang.shop.ui.screens.promotion

/**
 * Yields null for every item, so all items share one content type.
 */
private object VipDayListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
