/*
 * Checks salesRepContactPayload: blank and 1001-character messages give null, content is trimmed,
 * and exactly 1000 characters is accepted.
 */
package com.syrania.youxiaojiang.shop.ui.screens.user

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserRulesTest {
    @Test
    fun contactMessageIsOneToOneThousandCharactersTrimmed() {
        assertNull(salesRepContactPayload("  \n ", "r1"))
        assertNull(salesRepContactPayload("价".repeat(1001), "r1"))
        assertEquals(mapOf("content" to "你好", "clientRequestId" to "r1"), salesRepContactPayload("  你好 ", "r1"))
        assertEquals(1000, salesRepContactPayload("价".repeat(1000), "r1")!!["content"]!!.length)
    }
}
