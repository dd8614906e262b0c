package com.syrania.youxiaojiang.shop.data.store

/**
 * Raw string storage. write and remove report success as a Boolean.
 */
internal interface PendingAfterSaleSubmissionStorage {
    fun read(key: String): String?
    fun write(key: String, value: String): Boolean
    fun remove(key: String): Boolean
}
