/*
 * Builds a random 36-character string shaped like a UUID.
 */
package com.evviren.viscuit.util

import java.security.SecureRandom

object Guid {
    private const val GUID_LENGTH = 36
    private val charPool: List<Char> =
        listOf('-') + ('a'..'z') + ('A'..'Z') + ('0'..'9')

    fun make(): String {
        val rnd = SecureRandom()
        // Positions run from 1 to 36. charPool has 63 entries, so nextInt(62)+1 picks indexes
        // 1..62 and never the dash at index 0.
        return (1..GUID_LENGTH).map { i ->
            // Dashes at the usual UUID separator positions, random non-dash characters elsewhere
            when (i) {
                9, 14, 19, 24 -> charPool[0]
                else -> charPool[rnd.nextInt(charPool.size - 1) + 1]
            }
        }.joinToString("")
    }
}
