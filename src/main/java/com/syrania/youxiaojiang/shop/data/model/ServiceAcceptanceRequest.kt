/*
 * Request body for acceptance, with optional confirmed amount and signature.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class ServiceAcceptanceRequest(
    val confirmedAmount: BigDecimal? = null,
    val signature: String? = null
)
