/*
 * Checks FeatureConverter's BERT-style conversion: punctuation split off, WordPiece "##" pieces,
 * [UNK] for a word that can't be cut, lower casing only when asked, truncation and padding.
 */
package com.evviren.viscuit.nlp.transformers

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class FeatureConverterTest {
    private val vocab = listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "un", "##aff", "##able", "hello", "!", ",")
        .withIndex().associate { it.value to it.index }

    @Test
    fun splitsPunctuationAndWordPiecesAndPadsAlignedIds() {
        val f = FeatureConverter(vocab, true, 12, true).convert("UnAffable, unx HELLO!")
        assertArrayEquals(arrayOf("[CLS]", "un", "##aff", "##able", ",", "[UNK]", "hello", "!", "[SEP]"), f.tokens)
        assertArrayEquals(intArrayOf(2, 4, 5, 6, 9, 1, 7, 8, 3, 0, 0, 0), f.inputIds)
    }

    @Test
    fun keepsCaseTruncatesAndLeavesUnpaddedWhenNotAsked() {
        val f = FeatureConverter(vocab, false, 4, false).convert("Hello un hello")
        assertArrayEquals(arrayOf("[CLS]", "[UNK]", "un", "[SEP]"), f.tokens)
        assertArrayEquals(intArrayOf(2, 1, 4, 3), f.inputIds)
        assertArrayEquals(intArrayOf(2, 7, 3), FeatureConverter(vocab, false, 8, false).convert("hello").inputIds)
    }
}
