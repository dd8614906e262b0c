package com.syrania.youxiaojiang.shop.data.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局动态配置中心。
 */
object ConfigStore {
    // 存储 key-value 键值对的 StateFlow
    private val _configs = MutableStateFlow<Map<String, String>>(emptyMap())
    val configs: StateFlow<Map<String, String>> = _configs.asStateFlow()

    /**
     * 批量更新配置缓存。
     * @param map 新的配置项
     */
    fun update(map: Map<String, String>?) {
        // 1. 空保护：如果传入空，不要清空已有的缓存
        if (map.isNullOrEmpty()) return
        
        // 2. 过滤无效值：过滤掉 value 为空白的项
        val validMap = map.filterValues { !it.isBlank() }
        // If every incoming value is blank, the existing cache is kept.
        if (validMap.isEmpty()) return

        // Replaces the whole map rather than merging, so keys missing from a non-empty update are
        // dropped.
        _configs.value = validMap
    }

    /**
     * 安全获取配置，若无值则返回默认值。
     * @param key 配置键
     * @param default 默认值
     */
    fun get(key: String, default: String): String {
        return _configs.value[key]?.takeIf { it.isNotBlank() } ?: default
    }
}
