/*
 * Service category record; if omitted, price mode defaults to fixed and base price to 0.0.
 */
package com.syrania.youxiaojiang.shop.data.model

data class ServiceCategoryDto(
    val id: Long? = null,
    val brand: String? = null,
    val name: String? = null,
    val icon: String? = null,
    val subtitle: String? = null,
    val priceMode: String? = "fixed",
    val basePrice: Double? = 0.0,
    val slaMinutes: Int? = null,
    val requireSkill: String? = null
)
