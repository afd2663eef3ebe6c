/*
 * Turns model token ids into Korean text: ids index a table of special tokens and Hangul jamo,
 * repeats are collapsed, the delimiter becomes a space, and NFC composes the jamo into syllables.
 */
package com.evviren.viscuit.asr.embedded.wav2vec2

import android.icu.text.Normalizer2
import com.evviren.viscuit.util.LogUtil

object Vocab {
    private val test_tokens: Array<Int> = arrayOf(
        67, 30, 0, 25, 0, 0, 0, 51, 27, 0, 0, 64, 0, 0, 0, 23, 30, 0,
        0, 0, 0, 0, 36, 62, 0, 0, 0, 0, 0, 0, 67, 39, 0, 0, 0)
    /**
     * The index is the token id: 0 to 3 are special, 4 is the word delimiter and 5 to 71 are jamo,
     * so ids above 71 throw ArrayIndexOutOfBoundsException.
     */
    private val vocabDict: Array<String> = arrayOf(
        "<pad>",
        "<unk>",
        "<s>",
        "</s>",
        "|",
        "ᅱ",
        "ᆴ",
        "ᅥ",
        "ᆮ",
        "ᄌ",
        "ᅪ",
        "ᄎ",
        "ᆳ",
        "ᆿ",
        "ᅫ",
        "ᇁ",
        "ᅣ",
        "ᆪ",
        "ᄍ",
        "ᅳ",
        "ᆺ",
        "ᅩ",
        "ᅴ",
        "ᄒ",
        "ᇂ",
        "ᆫ",
        "ᆵ",
        "ᅧ",
        "ᆶ",
        "ᅨ",
        "ᅡ",
        "ᆭ",
        "ᅰ",
        "ᆽ",
        "ᆸ",
        "ᆱ",
        "ᄉ",
        "ᆻ",
        "ᆯ",
        "ᅭ",
        "ᄃ",
        "ᆩ",
        "ᅵ",
        "\u1101",
        "ᄑ",
        "ᅢ",
        "ᄐ",
        "ᅤ",
        "ᄈ",
        "ᅮ",
        "ᄄ",
        "\u1102",
        "ᅯ",
        "\u110a",
        "ᄅ",
        "ᆷ",
        "ᄆ",
        "ᆹ",
        "ᅬ",
        "\u1100",
        "ᆬ",
        "\u1107",
        "ᅦ",
        "ᆰ",
        "ᆼ",
        "ᆲ",
        "ᆾ",
        "\u110b",
        "ᇀ",
        "ᆨ",
        "\u110f",
        "ᅲ"
    )

    private fun normalizeToNFC(nfd: CharSequence): String {
        val icu4jNormalizer2 = Normalizer2.getNFCInstance()
        val nfc = icu4jNormalizer2.normalize(nfd)
        LogUtil.d("nfd:" + nfd)
        LogUtil.d("nfc:" + nfc)
        return nfc
    }

    fun tokenizeDecode(tokens: LongArray): String {
        var decodeString = ""
        for (i in 0 until tokens.size) {
            // 0..3 are special tokens, 4 is the word delimiter
            if (tokens[i] > 4 && i > 0 && tokens[i] == tokens[i - 1]) {
                // A jamo id equal to its predecessor is dropped, but a special token in between
                // lets it be emitted again: 23, 23, 0, 23 yields entry 23 twice.
                LogUtil.d("duplicated ${tokens[i]}")
            }
            else if (tokens[i] > 4) {
                decodeString += vocabDict[tokens[i].toInt()]
            }
            else if (tokens[i] == 4L) {
                decodeString += ' '
            }
        }
        LogUtil.d("decodeString=$decodeString")
        // Replaces each run of whitespace with one space.
        decodeString = Regex("\\s+").replace(decodeString, " ")
        LogUtil.d("decodeResult=$decodeString")
        return normalizeToNFC(decodeString)

    }
}
