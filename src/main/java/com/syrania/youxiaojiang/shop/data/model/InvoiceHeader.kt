/*
 * Holds an invoice header; only title and type are required, isDefault defaults to false and every
 * other field to null.
 */
package com.syrania.youxiaojiang.shop.data.model

data class InvoiceHeader(
    val id: Long? = null, val title: String, val type: String,
    val taxNo: String? = null, val companyAddress: String? = null,
    val companyPhone: String? = null, val bankName: String? = null,
    val bankAccount: String? = null, val isDefault: Boolean? = false,
)
