/*
 * Decodes per-token label scores from the NER model into named-entity spans. analyze() applies
 * softmax to each row and picks each row's highest-scoring label index. It then walks the tokens
 * and merges B-/I- labelled pieces into NamedEntity(tag, text) entries in result, timing this
 * work. The constructor only stores inputs, so result is empty until analyze() has run, and a
 * second run appends duplicates. toString() reports both durations and the entities.
 */
package com.evviren.viscuit.nlp.deeplearning

import android.os.SystemClock
import com.evviren.viscuit.nlp.dto.NamedEntity
import com.evviren.viscuit.nlp.math.ArgMax
import com.evviren.viscuit.nlp.math.SoftMax
import com.evviren.viscuit.util.LogUtil

class NerResultAnalyzer(
    private val tokens: Array<String>,
    private val logits: Array<FloatArray>,
    private val moduleForwardDuration: Long
) {

    companion object {
        private const val TAG = "AnalysisResult"
        private const val MAX_SEQ_LEN = 40
        /**
         * Must match the length of labelNames and the width of each logits row.
         */
        private const val NUM_LABEL_CLASSES = 31
    }

    /**
     * Position is the class index the model outputs: 0 is "O", then a B-/I- pair for each entity
     * type.
     */
    val labelNames = arrayOf("O",
        "B-PS", "I-PS", "B-FD", "I-FD",
        "B-TR", "I-TR", "B-AF", "I-AF",
        "B-OG", "I-OG", "B-LC", "I-LC",
        "B-CV", "I-CV", "B-DT", "I-DT",
        "B-TI", "I-TI", "B-QT", "I-QT",
        "B-EV", "I-EV", "B-AM", "I-AM",
        "B-PT", "I-PT", "B-MT", "I-MT",
        "B-TM", "I-TM")

    private lateinit var softMaxValues: Array<FloatArray>
    private lateinit var argMaxValues: IntArray

    val result = ArrayList<NamedEntity>()

    private var analysisDuration: Long = 0

    override fun toString(): String {
        var resultString = ""
        result.forEach { (tag, token) ->
            resultString += "$token : $tag\n"
        }
        return """
        |
        |- Time elapsed in inference: $moduleForwardDuration ms
        |- Time elapsed in result analysis: $analysisDuration ms
        |- Result:
        |$resultString
        """.trimMargin()
    }

    fun analyze() {
        val analysisStartTime = SystemClock.elapsedRealtime()

        // Rows beyond logits.size stay all zero.
        softMaxValues = Array(MAX_SEQ_LEN){ FloatArray(NUM_LABEL_CLASSES) }

        for (i in logits.indices) {
            softMaxValues[i] = SoftMax(logits[i]).getValue()
        }

        argMaxValues = IntArray(MAX_SEQ_LEN)
        for (i in softMaxValues.indices) {
            argMaxValues[i] = ArgMax(softMaxValues[i]).getResult().first
        }

        LogUtil.d("NE index=${argMaxValues.contentToString()}")

        // 토큰 분류
        var currentMergedToken = ""
        var currentMergedTag = ""
        // Token i is assumed to align with logits row i, so tokens must not outnumber MAX_SEQ_LEN.
        for (i in tokens.indices) {
            val token = tokens[i]

            // "[CLS]", "[SEP]" 토큰은 무시
            if (token == "[CLS]" || token == "[SEP]") {
                continue
            }

            // Any label other than I- closes the open span and emits it with its tag before this
            // token is handled.
            if (!labelNames[argMaxValues[i]].startsWith("I") && currentMergedToken.isNotBlank()) {
                result.add(NamedEntity(currentMergedTag, currentMergedToken))
                currentMergedToken = ""
                currentMergedTag = ""
            }

            if (labelNames[argMaxValues[i]].startsWith("B")) {
                currentMergedToken = token
                // Drops the "B-" prefix, so "B-LC" gives tag "LC".
                currentMergedTag = labelNames[argMaxValues[i]].substring(2)
            } else if (labelNames[argMaxValues[i]].startsWith("I")) {
                // For tokens "New"(B-LC), "York"(I-LC) and "##er"(I-LC), the text grows "New" to
                // "New York" to "New Yorker". A "##" subword is glued on, and any other token is
                // joined with a space.
                currentMergedToken += if (token.startsWith("##")) token.substring(2) else " $token"
            }
        }
        // A span still open at the end is the sentence's last entity.
        if (currentMergedToken.isNotBlank()) result.add(NamedEntity(currentMergedTag, currentMergedToken))

        LogUtil.d("result=$result")

        // Covers softmax, argmax and span merging, but not the model run itself.
        analysisDuration = SystemClock.elapsedRealtime() - analysisStartTime
    }
}
