package com.syrania.youxiaojiang.shop.data.model

/** 业务员信息 */
data class SalesRep(
  val salesRepId: Long? = null,
  val name:       String = "",
  val phone:      String = "",
  val wechat:     String? = null,
  val avatar:     String? = null,
  val brand:      String? = null,
  val joinDate:   String? = null,
  val isDefault:  Boolean? = null
)
