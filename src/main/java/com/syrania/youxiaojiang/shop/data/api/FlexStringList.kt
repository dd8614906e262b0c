package com.syrania.youxiaojiang.shop.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * 自定义 List<String> 反序列化器
 *
 * 用来兼容后端可能返回的几种不同格式：
 * 1. JSON 数组：["a", "b", "c"]
 * 2. 逗号分隔的字符串："a, b, c"
 * 3. JSON 数组的字符串形式："[\"a\", \"b\"]"
 * 4. 空字符串：""
 * 5. null：null
 */
class FlexStringList : JsonDeserializer<List<String>?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        ctx: JsonDeserializationContext?
    ): List<String>? {

        // 情况1：null 或空
        if (json == null || json.isJsonNull) {
            // This method never returns null, so callers need no null check.
            return emptyList()  // 返回空列表，而不是 null
        }

        // 情况2：标准 JSON 数组
        // 例如：["材料1", "材料2"]
        if (json.isJsonArray) {
            return json.asJsonArray.mapNotNull {
                when {
                    // Nulls are dropped and objects keep their JSON text: [1, null, {"a":2}] gives
                    // ["1", "{\"a\":2}"].
                    it.isJsonNull -> null
                    it.isJsonPrimitive -> it.asString
                    else -> it.toString()
                }
            }
        }

        // 情况3：字符串格式
        if (json.isJsonPrimitive) {
            val str = json.asString.trim()

            // 空字符串
            if (str.isEmpty()) {
                return emptyList()
            }

            // 看起来是 JSON 数组的字符串形式
            // 例如："[\"材料1\", \"材料2\"]"
            if (str.startsWith("[")) {
                // If the text is not a valid array, such as "[x", it falls through to the comma
                // split.
                try {
                    // 尝试解析成 JSON 数组
                    val arr = JsonParser.parseString(str).asJsonArray
                    return arr.mapNotNull {
                        when {
                            it.isJsonNull -> null
                            it.isJsonPrimitive -> it.asString
                            else -> it.toString()
                        }
                    }
                } catch (_: Throwable) {
                    // 解析失败，继续往下走
                }
            }

            // 默认：当作逗号分隔的字符串
            // 例如："材料1, 材料2, 材料3"
            return str.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        // 情况4：其他类型（兜底）
        return emptyList()
    }
}
