package com.syrania.youxiaojiang.shop.ui.screens.promotion

// Default per-item value: none.
private object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
