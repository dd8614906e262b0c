/*
 * Abstracts string key-value storage for pending service submissions so the store can be given any
 * backing. The preferences implementation keeps every entry in one private file.
 */
package com.syrania.youxiaojiang.shop.data.store

import android.content.Context

interface PendingServiceSubmissionStorage {
    fun read(key: String): String?
    fun write(key: String, value: String): Boolean
    fun remove(key: String): Boolean
}

/** One private preferences entry per key; commit() gives the Boolean result. */
class SharedPreferencesServiceSubmissionStorage(context: Context) : PendingServiceSubmissionStorage {
    private val preferences = context.applicationContext
        .getSharedPreferences("yxj_pending_service_submission", Context.MODE_PRIVATE)

    override fun read(key: String): String? = preferences.getString(key, null)
    /**
     * commit writes synchronously; false means the value may not have been persisted.
     */
    override fun write(key: String, value: String): Boolean = preferences.edit().putString(key, value).commit()
    override fun remove(key: String): Boolean = preferences.edit().remove(key).commit()
}
