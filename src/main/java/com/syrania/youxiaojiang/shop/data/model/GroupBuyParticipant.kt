package com.syrania.youxiaojiang.shop.data.model

/**
 * 拼团参与者
 */
data class GroupBuyParticipant(
    val id: Long,
    val groupBuyId: Long,
    val userId: Long,
    val qty: Int,
    val orderId: Long? = null,
    val joinTime: String?,
    val phoneMasked: String? = null  // 脱敏手机号
)
