/*
 * Checks Vocab.tokenizeDecode: every token read from the first, repeats collapsed, specials
 * dropped, delimiters turned into one space, and jamo composed into syllables by NFC.
 */
package com.evviren.viscuit.asr.embedded.wav2vec2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VocabTest {
    @Test
    fun decodesIdsIntoComposedSyllables() {
        // 67 ᄋ, 30 ᅡ, 25 ᆫ, 23 ᄒ, 4 delimiter, 0..3 specials
        assertEquals("하안 한", Vocab.tokenizeDecode(longArrayOf(23, 30, 67, 67, 30, 0, 25, 4, 4, 23, 30, 1, 2, 3, 25)))
    }
}
