/*
 * Checks NerResultAnalyzer's span merging: B-/I- pieces joined ("##" glued, others with a space),
 * [CLS]/[SEP] skipped, tag prefix dropped, and an entity just before [SEP] kept.
 */
package com.evviren.viscuit.nlp.deeplearning

import com.evviren.viscuit.nlp.dto.NamedEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NerResultAnalyzerTest {
    private fun analyze(vararg tagged: Pair<String, Int>): List<NamedEntity> {
        val logits = Array(40) { FloatArray(31) }
        tagged.forEachIndexed { i, (_, label) -> logits[i][label] = 10f }
        return NerResultAnalyzer(tagged.map { it.first }.toTypedArray(), logits, 0).apply { analyze() }.result
    }

    @Test
    fun mergesBAndIPiecesAndSkipsClsSep() {
        val result = analyze("[CLS]" to 1, "내일" to 15, "서울" to 11, "##시" to 12, "강남" to 12, "날씨" to 0, "[SEP]" to 1)
        assertEquals(listOf(NamedEntity("DT", "내일"), NamedEntity("LC", "서울시 강남")), result)
    }

    @Test
    fun keepsEntityThatIsLastBeforeSep() {
        assertEquals(listOf(NamedEntity("LC", "서울")), analyze("[CLS]" to 0, "날씨" to 0, "서울" to 11, "[SEP]" to 0))
    }
}
