/*
 * Checks JamoSplitter: table sizes with "" first in JONGSUNG, and the split of syllables with and
 * without a final consonant, the last Hangul syllable, and non-Hangul characters.
 */
package com.evviren.viscuit.tts.processor

import org.junit.Assert.assertEquals
import org.junit.Test

class JamoSplitterTest {
    @Test
    fun splitsSyllablesIntoTwoOrThreeJamoAndKeepsOtherChars() {
        assertEquals(listOf(19, 21, 28), listOf(JamoSplitter.CHOSUNG.size, JamoSplitter.JUNGSUNG.size, JamoSplitter.JONGSUNG.size))
        assertEquals("", JamoSplitter.JONGSUNG[0])
        assertEquals(
            listOf("\u1112", "\u1161", "\u11AB", "a", " ", "\u1100", "\u1161", "\u1112", "\u1175", "\u11C2"),
            JamoSplitter.split("한a 가힣")
        )
    }
}
