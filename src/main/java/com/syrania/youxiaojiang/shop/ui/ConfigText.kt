/*
 * Reads a config string from ConfigStore's observed map, recomposing callers whenever that map
 * emits a new value.
 */
package com.syrania.youxiaojiang.shop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.syrania.youxiaojiang.shop.data.store.ConfigStore

@Composable
fun configText(key: String, default: String): String {
    val configs by ConfigStore.configs.collectAsState()
    // A missing or blank value yields default; a key mapped to "  " returns default.
    return remember(configs, key, default) { configs[key]?.takeIf { it.isNotBlank() } ?: default }
}
