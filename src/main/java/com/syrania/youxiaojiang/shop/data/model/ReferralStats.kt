/*
 * Holds aggregate referral counts and the total reward as a BigDecimal.
 */
package com.syrania.youxiaojiang.shop.data.model

import java.math.BigDecimal

data class ReferralStats(
  val totalInvited:  Int,
  val registered:    Int,
  val ordered:       Int,
  val totalReward:   BigDecimal
)
