/*
 * Checks KssProcessor.textToSequence against the ids of the expected Hangul, built from the symbol
 * order (pad, "-", punctuation, the jamo tables, eos): number and unit reading, {...} rejection,
 * and English words converted through a loaded CMU dictionary.
 */
package com.evviren.viscuit.tts.processor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KssProcessorTest {
    /**
     * Mirrors the processor's id order. JONGSUNG's leading "" is dropped since it has no symbol.
     * "-" appears twice, at index 1 and at index 7 in the punctuation run.
     */
    private val symbols = listOf("pad", "-") + "!'(),-.:;? ".map { it.toString() } +
        JamoSplitter.CHOSUNG + JamoSplitter.JUNGSUNG + JamoSplitter.JONGSUNG.drop(1) + "eos"

    /**
     * lastIndexOf maps "-" to 7, not 1. A jamo missing from the list would give -1.
     */
    private fun ids(hangul: String) = JamoSplitter.split(hangul).map { symbols.lastIndexOf(it) }.toIntArray()

    /**
     * The input text is the assertion message, so a failure names the case.
     */
    private fun assertReads(expected: String, text: String, p: KssProcessor = KssProcessor()) =
        assertArrayEquals(text, ids(expected), p.textToSequence(text))

    @Test
    fun readsNumbersNativeBeforeCounterWordsAndSinoKoreanOtherwise() {
        // Before a counter word (개, 마리), numbers are read with native words (세, 열두, 스물, 서른두),
        // except 0, which stays 영. Other numbers are read Sino-Korean, with commas ignored.
        assertReads("사과 세개", "사과 3개")
        assertReads("삼", "3")
        assertReads("열두개", "12개")
        assertReads("스물마리", "20마리")
        assertReads("천이백삼십사", "1,234")
        assertReads("마이너스 오", "-5")
        assertReads("삼쩜일사", "3.14")
        assertReads("영개", "0개")
        assertReads("천오십", "1,050")
        assertReads("서른두개", "32개")
        assertReads("백억", "10000000000")
        assertReads("영쩜오", "0.5")
    }

    @Test
    fun readsUnitsWithMBeforeBareMeter() {
        // "5cm" must read 센치미터 as a whole, not have its final "m" turned into 미터 on its own.
        assertReads("오센치미터", "5cm")
        assertReads("오미터", "5m")
    }

    @Test
    fun givesNoIdsForCurlyInputOrEmptyText() {
        // A {...} group makes the whole result empty, not just that part.
        assertEquals(0, KssProcessor().textToSequence("안녕 {x} 하세요").size)
        assertEquals(0, KssProcessor().textToSequence("").size)
    }

    @Test
    fun convertsEnglishWordFromLoadedCmuDictionary() {
        val p = KssProcessor()
        // With no dictionary loaded, an English word gives no ids.
        assertEquals(0, p.textToSequence("world").size)
        // Lines in CMU format: the word, then its phonemes with stress digits.
        val dict = File.createTempFile("cmudict", ".txt").apply { deleteOnExit(); writeText("WORLD W ER1 L D\nHOTEL HH OW0 T EH1 L\nSHOW SH OW1\n") }
        p.loadCMUDict(dict.path)
        assertReads("월드", "world", p)
        assertReads("호텔", "hotel", p)
        assertReads("쇼", "show", p)
    }
}
