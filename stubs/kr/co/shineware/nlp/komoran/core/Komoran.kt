/*
 * Replacement for the outside library KOMORAN (Korean morphological analyzer), written from the
 * project's calls: Komoran(model) and analyze(sentence). The real work is handed to Apache Lucene
 * Nori's KoreanTokenizer with its built-in dictionary (so FULL and LIGHT behave the same), with
 * compounds split into their parts, punctuation kept, whitespace dropped and no user dictionary.
 * Tokens that Nori still reports as inflected forms are split into their morphemes. One
 * tokenizer is reused per instance, one caller at a time.
 */
package kr.co.shineware.nlp.komoran.core

import java.io.StringReader
import kr.co.shineware.nlp.komoran.constant.DEFAULT_MODEL
import kr.co.shineware.nlp.komoran.model.KomoranResult
import kr.co.shineware.nlp.komoran.model.Token
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.ko.KoreanTokenizer
import org.apache.lucene.analysis.ko.tokenattributes.PartOfSpeechAttribute
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute

class Komoran(@Suppress("UNUSED_PARAMETER") model: DEFAULT_MODEL) {

    private val tokenizer = KoreanTokenizer(
        TokenStream.DEFAULT_TOKEN_ATTRIBUTE_FACTORY,
        null,
        KoreanTokenizer.DecompoundMode.DISCARD,
        false,
        false,
    )
    private val termAttr = tokenizer.addAttribute(CharTermAttribute::class.java)
    private val posAttr = tokenizer.addAttribute(PartOfSpeechAttribute::class.java)
    private val offsetAttr = tokenizer.addAttribute(OffsetAttribute::class.java)

    fun analyze(sentence: String): KomoranResult = synchronized(tokenizer) {
        val tokens = mutableListOf<Token>()
        tokenizer.setReader(StringReader(sentence))
        try {
            tokenizer.reset()
            while (tokenizer.incrementToken()) {
                val begin = offsetAttr.startOffset()
                val end = offsetAttr.endOffset()
                val morphemes = posAttr.morphemes
                if (termAttr.isBlank()) {
                    continue // whitespace, which Nori reports because punctuation is kept
                } else if (morphemes != null && morphemes.size > 1) {
                    morphemes.forEach { tokens += Token(it.surfaceForm, it.posTag.name, begin, end) }
                } else {
                    tokens += Token(termAttr.toString(), posAttr.leftPOS.name, begin, end)
                }
            }
            tokenizer.end()
        } finally {
            tokenizer.close()
        }
        KomoranResult(tokens)
    }
}
