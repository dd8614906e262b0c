/*
 * Holds one referral invitation's code, share link, reward amount, expiry and invite counts.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class ReferralCode(
  val inviteCode:     String,
  val shareUrl:       String,
  val rewardAmount:   BigDecimal,
  val expireAt:       String,
  val totalInvited:   Int,
  val totalRewarded:  Int
)
