/*
 * Immutable message record needing an id, type and title; isRead defaults to false and each other
 * field to null.
 */
package com.syrania.youxiaojiang.shop.data.model

data class YxjMessage(
    val id: Long,
    val type: String,
    val title: String,
    val body: String? = null,
    val refId: Long? = null,
    val refType: String? = null,
    val icon: String? = null,
    val isRead: Boolean = false,
    val createTime: String? = null,
    val readTime: String? = null
)
