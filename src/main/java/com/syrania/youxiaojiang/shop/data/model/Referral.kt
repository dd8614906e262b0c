package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

/**
 * 邀请记录 VO。
 */
data class Referral(
    val id: Long,
    val inviterId: Long,
    val inviteeId: Long?,
    val inviteCode: String,
    val inviteePhone: String?,
    val rewardAmount: BigDecimal,
    val rewardType: String,
    val status: String,
    val firstOrderId: Long?,
    val registeredAt: String?,
    val rewardedAt: String?,
    val expireAt: String?,
    val createTime: String?,
)
