/*
 * Holds one previously bought product with its last and current price and image, for repurchase.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * Only productId is required; every other field defaults to null or zero, so callers may omit it.
 */
data class RepurchaseItem(
  val productId:        Long,
  val productName:      String?        = null,
  val lastImageUrl:     String?        = null,
  val currentMainImage: String?        = null,   // 当前主图
  val productStatus:    String?        = null,
  val lastPrice:        java.math.BigDecimal? = null,
  val currentMinPrice:  java.math.BigDecimal? = null,
  val totalQty:         Int            = 0,
  val orderCount:       Int            = 0,
  val lastBuyTime:      String?        = null,
  val suggestQty:       Int?           = null,
  val suggestDays:      Int?           = null
)
