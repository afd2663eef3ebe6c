/*
 * Replacement for the outside library "Kss" (Korean sentence splitter), written from the
 * project's calls: Kss() and splitSentences(text). It does real, rule-based splitting and holds
 * only the members the project calls.
 *
 * A sentence ends after a run of final punctuation (. ! ? … and their full-width forms) plus any
 * closing quotes or brackets right after it, except for a decimal point between digits and for a
 * closed quote that text follows directly (the quoted sentence is part of a longer one). Without
 * punctuation, a sentence also ends at whitespace that follows a word ending in 다, 요, 죠 or 까
 * (a Hangul syllable before it, and the word not in a short list of common non-final words such
 * as 바다 or 필요). Each sentence is trimmed and empty ones are dropped.
 */
package kss

class Kss {

    fun splitSentences(text: String): List<String> {
        val sentences = mutableListOf<String>()
        var start = 0
        var i = 0
        while (i < text.length) {
            val end = when {
                text[i] in TERMINATORS && !isDecimalPoint(text, i) -> {
                    var j = i + 1
                    while (j < text.length && text[j] in TERMINATORS) j++
                    val closersFrom = j
                    while (j < text.length && text[j] in CLOSERS) j++
                    // A closed quote followed directly by text, as in "정말요?"라고, goes on.
                    if (j > closersFrom && j < text.length && text[j].isLetterOrDigit()) -1 else j
                }
                text[i].isWhitespace() && endsWithSentenceEnding(text, start, i) -> i
                else -> -1
            }
            if (end >= 0) {
                addTrimmed(sentences, text.substring(start, end))
                start = end
                i = maxOf(end, i + 1)
            } else {
                i++
            }
        }
        addTrimmed(sentences, text.substring(start))
        return sentences
    }

    private fun addTrimmed(sentences: MutableList<String>, sentence: String) {
        val trimmed = sentence.trim()
        if (trimmed.isNotEmpty()) sentences.add(trimmed)
    }

    private fun isDecimalPoint(text: String, i: Int): Boolean =
        text[i] == '.' && i > 0 && i + 1 < text.length && text[i - 1].isDigit() && text[i + 1].isDigit()

    /** Whether the word in text[start, end) right before the whitespace at end is a sentence ending. */
    private fun endsWithSentenceEnding(text: String, start: Int, end: Int): Boolean {
        var wordStart = end
        while (wordStart > start && !text[wordStart - 1].isWhitespace()) wordStart--
        val word = text.substring(wordStart, end)
        return word.length >= 2 &&
            word.last() in ENDINGS &&
            isHangulSyllable(word[word.length - 2]) &&
            word !in NON_FINAL_WORDS
    }

    private fun isHangulSyllable(c: Char): Boolean = c in '\uAC00'..'\uD7A3'

    private companion object {
        val TERMINATORS = setOf('.', '!', '?', '…', '。', '！', '？')
        val CLOSERS = setOf('"', '\'', '”', '’', ')', ']', '}', '」', '』', '》', '〉', '）')
        val ENDINGS = setOf('다', '요', '죠', '까')
        val NON_FINAL_WORDS = setOf("바다", "보다", "마다", "아까", "필요", "중요", "주요", "수요")
    }
}
