package com.syrania.youxiaojiang.shop.data.api

/** 通用包装类：信封中的标量 data 被包成 {value: X}，用此解析。 */
data class ApiScalar<out T>(val value: T? = null)
