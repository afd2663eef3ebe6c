/*
 * Checks SentencePostProcessor's ordered tables: compound phrases win over their parts, only the
 * first matching entry is applied, and temperature keys need and consume the leading space.
 */
package com.evviren.viscuit.nlp

import org.junit.Assert.assertEquals
import org.junit.Test

class SentencePostProcessorTest {
    @Test
    fun monthAndDateTakeCompoundPhrasesFirstAndApplyOnlyOneEntry() {
        assertEquals("11월 3일", SentencePostProcessor.postProcessMonth("십 일 월 3일"))
        assertEquals("오 월 3월", SentencePostProcessor.postProcessMonth("오 월 삼 월"))
        assertEquals("31일", SentencePostProcessor.postProcessDate("삼십 일 일"))
        assertEquals("21일 오 일", SentencePostProcessor.postProcessDate("이십 일 일 오 일"))
    }

    @Test
    fun temperatureConsumesLeadingSpaceAndNeedsIt() {
        assertEquals("지금5도야", SentencePostProcessor.postProcessTemperature("지금 오 도야"))
        assertEquals("지금10도야", SentencePostProcessor.postProcessTemperature("지금 십도야"))
        assertEquals("지금오 도야", SentencePostProcessor.postProcessTemperature("지금오 도야"))
    }
}
