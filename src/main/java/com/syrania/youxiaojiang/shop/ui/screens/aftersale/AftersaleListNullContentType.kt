package com.syrania.youxiaojiang.shop.ui.screens.aftersale

/** 售后列表 LazyColumn `items` 的默认 contentType：恒为 null。 */
object AftersaleListNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
