package com.syrania.youxiaojiang.shop.data.model

/** 桶回收工单实体 */
data class BucketRecycleDto(
    val id: Long? = null,
    val recycleNo: String? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val address: String? = null,
    val bucketCount: Int? = 1,
    val bucketType: String? = null,
    val remark: String? = null,
    val status: String? = null,
    val createTime: String? = null
)
