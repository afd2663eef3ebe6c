/*
 * Checks Guid.make: 36 characters with dashes exactly at the UUID separator positions
 * (9, 14, 19, 24 counting from one) and nowhere else.
 */
package com.evviren.viscuit.util

import org.junit.Assert.assertEquals
import org.junit.Test

class GuidTest {
    @Test
    fun makesUuidShapedString() {
        repeat(20) {
            val guid = Guid.make()
            assertEquals(36, guid.length)
            assertEquals(listOf(9, 14, 19, 24), guid.indices.filter { guid[it] == '-' }.map { it + 1 })
        }
    }
}
