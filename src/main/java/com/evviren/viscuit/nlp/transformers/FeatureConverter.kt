/*
 * Turns a sentence into a BERT-style Feature. The text is split on whitespace and punctuation
 * (lower-cased first when asked), each word is cut greedily into the longest vocabulary pieces,
 * later pieces of a word carrying "##", and a word that can't be cut becomes [UNK]. At most
 * maxSeqLen - 2 pieces are kept between [CLS] and [SEP], and the ids are padded with 0 up to
 * maxSeqLen when padToMaxLength is set.
 */
package com.evviren.viscuit.nlp.transformers

class FeatureConverter(
    private val vocab: Map<String, Int>,
    private val doLowerCase: Boolean,
    private val maxSeqLen: Int,
    private val padToMaxLength: Boolean
) {
    companion object {
        private const val CLS = "[CLS]"
        private const val SEP = "[SEP]"
        private const val UNK = "[UNK]"
        private const val MAX_CHARS_PER_WORD = 100
    }

    fun convert(text: String): Feature {
        val pieces = basicTokenize(text).flatMap { wordPieceTokenize(it) }.take(maxSeqLen - 2)
        val tokens = arrayOf(CLS) + pieces + SEP
        val ids = tokens.map { vocab[it] ?: vocab[UNK] ?: 0 }
        val length = if (padToMaxLength) maxOf(maxSeqLen, ids.size) else ids.size
        return Feature(IntArray(length) { if (it < ids.size) ids[it] else 0 }, tokens)
    }

    private fun basicTokenize(text: String): List<String> {
        val source = if (doLowerCase) text.lowercase() else text
        val words = mutableListOf<String>()
        val current = StringBuilder()
        for (c in source) {
            if (c.isWhitespace() || isPunctuation(c)) {
                if (current.isNotEmpty()) words.add(current.toString())
                current.clear()
                if (isPunctuation(c)) words.add(c.toString())
            } else if (!c.isISOControl()) {
                current.append(c)
            }
        }
        if (current.isNotEmpty()) words.add(current.toString())
        return words
    }

    private fun isPunctuation(c: Char): Boolean =
        (c in '!'..'/') || (c in ':'..'@') || (c in '['..'`') || (c in '{'..'~') ||
            Character.getType(c).let {
                it == Character.CONNECTOR_PUNCTUATION.toInt() || it == Character.DASH_PUNCTUATION.toInt() ||
                    it == Character.START_PUNCTUATION.toInt() || it == Character.END_PUNCTUATION.toInt() ||
                    it == Character.INITIAL_QUOTE_PUNCTUATION.toInt() || it == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
                    it == Character.OTHER_PUNCTUATION.toInt()
            }

    private fun wordPieceTokenize(word: String): List<String> {
        if (word.length > MAX_CHARS_PER_WORD) return listOf(UNK)
        val pieces = mutableListOf<String>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var piece: String? = null
            while (start < end) {
                val candidate = (if (start > 0) "##" else "") + word.substring(start, end)
                if (vocab.containsKey(candidate)) {
                    piece = candidate
                    break
                }
                end--
            }
            if (piece == null) return listOf(UNK)
            pieces.add(piece)
            start = end
        }
        return pieces
    }
}
