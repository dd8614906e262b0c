/*
 * Holds one product group-buy: its prices, target and current quantity, deadline, status, terminal
 * outcome, and whether it can be joined given stock.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * currentParticipantCount defaults to currentQty widened to Long, so currentQty 3 gives 3 unless a
 * count is passed; totalPurchaseQty defaults to 0 on its own.
 */
data class GroupBuy(
    val id: Long,
    val productId: Long,
    val productName: String?,
    val imageUrl: String?,
    val originalPrice: BigDecimal? = null,
    val groupPrice: BigDecimal? = null,
    val targetQty: Int,
    val currentQty: Int,
    val currentParticipantCount: Long = currentQty.toLong(),
    val totalPurchaseQty: Long = 0L,
    val discountPct: Int?,
    val savedAmount: BigDecimal = BigDecimal.ZERO,
    val hasDiscount: Boolean = false,
    val deadline: String?,
    val status: String,
    val description: String?,
    val terminalReason: String? = null,
    val terminalTime: String? = null,      // 终态时间
    val joinable: Boolean = false,
    val joinReason: String? = null,
    val availableStock: Int = 0,
    val stockReserved: Boolean = false,
    val availabilityNote: String? = null
)
