package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * One quantity tier of a product's price; a null maxQty means "minQty and more".
 */
data class TierPrice(
    val minQty: Int,
    val maxQty: Int? = null,
    val price: BigDecimal
)
