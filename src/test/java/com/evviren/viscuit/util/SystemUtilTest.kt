/*
 * Checks SystemUtil.isArmArch: ARM names of os.arch (aarch64, arm64-v8a, armv7l) are ARM, x86 ones
 * are not; os.arch is restored afterwards.
 */
package com.evviren.viscuit.util

import org.junit.Assert.assertEquals
import org.junit.Test

class SystemUtilTest {
    @Test
    fun detectsArmFromOsArch() {
        val saved = System.getProperty("os.arch")
        try {
            val expected = mapOf("aarch64" to true, "arm64-v8a" to true, "armv7l" to true, "amd64" to false, "x86_64" to false)
            val actual = expected.keys.associateWith { System.setProperty("os.arch", it); SystemUtil.isArmArch() }
            assertEquals(expected, actual)
        } finally {
            System.setProperty("os.arch", saved)
        }
    }
}
