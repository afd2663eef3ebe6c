/*
 * Checks both classification analyzers: a sigmoid score at the threshold (0.7f / exactly 0.5)
 * fails and one just above passes, an empty group gives "Unspecified", and domains come in index order.
 */
package com.evviren.viscuit.nlp.deeplearning

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.ln

class ClassificationResultAnalyzerTest {
    @Test
    fun aroUsesStrictPointSevenThresholdAndUnspecifiedDomain() {
        val edge = ln(0.7 / 0.3).toFloat() // sigmoid gives 0.7f, the Float nearest 0.7
        val r = ClassificationResultAnalyzerForAro().analyze(arrayOf(floatArrayOf(-5f, -5f, -5f, -5f, edge, edge + 1e-6f)))
        assertEquals(listOf("Unspecified"), r.domain)
        assertEquals(listOf("찍기"), r.intent)
    }

    @Test
    fun ccockpitUsesStrictHalfThresholdListsDomainsInOrderAndUnspecifiedIntent() {
        val logits = FloatArray(44) { -5f }.apply { this[0] = 0f; this[1] = 1e-6f; this[5] = 3f }
        val r = ClassificationResultAnalyzerForCcockpit().analyze(arrayOf(logits))
        assertEquals(listOf("차량 히터", "내비게이션"), r.domain)
        assertEquals(listOf("Unspecified"), r.intent)
    }
}
