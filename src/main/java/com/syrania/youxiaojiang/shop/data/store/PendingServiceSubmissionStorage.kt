package com.syrania.youxiaojiang.shop.data.store

/**
 * read returns null when absent; write and remove report success.
 */
interface PendingServiceSubmissionStorage {
    fun read(key: String): String?
    fun write(key: String, value: String): Boolean
    fun remove(key: String): Boolean
}
