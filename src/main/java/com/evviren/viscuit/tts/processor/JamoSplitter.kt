/*
 * Splits Hangul syllables into their jamo, as the TTS symbol table expects: the 19 initial
 * consonants, the 21 medial vowels and the 27 final consonants are the conjoining jamo of Unicode
 * (U+1100, U+1161, U+11A8 blocks), and JONGSUNG starts with "" for a syllable without a final. A
 * syllable gives its initial, its medial and any final; every other character stands as itself.
 */
package com.evviren.viscuit.tts.processor

object JamoSplitter {
    private const val HANGUL_FIRST = 0xAC00
    private const val HANGUL_LAST = 0xD7A3

    val CHOSUNG: List<String> = (0x1100..0x1112).map { it.toChar().toString() }
    val JUNGSUNG: List<String> = (0x1161..0x1175).map { it.toChar().toString() }
    val JONGSUNG: List<String> = listOf("") + (0x11A8..0x11C2).map { it.toChar().toString() }

    fun split(text: String): List<String> {
        val result = mutableListOf<String>()
        for (c in text) {
            if (c.code !in HANGUL_FIRST..HANGUL_LAST) {
                result.add(c.toString())
                continue
            }
            val index = c.code - HANGUL_FIRST
            result.add(CHOSUNG[index / (JUNGSUNG.size * JONGSUNG.size)])
            result.add(JUNGSUNG[index % (JUNGSUNG.size * JONGSUNG.size) / JONGSUNG.size])
            if (index % JONGSUNG.size != 0) result.add(JONGSUNG[index % JONGSUNG.size])
        }
        return result
    }
}
