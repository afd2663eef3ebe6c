/*
 * Replacement for the outside library KOMORAN (Korean morphological analyzer), written from the
 * project's calls: one analysed morpheme, with its surface form, its Sejong part-of-speech tag
 * (NNG, NNP, SN, VV, ...; particles come as J and endings as E) and its offsets in the input.
 */
package kr.co.shineware.nlp.komoran.model

data class Token(
    val morph: String,
    val pos: String,
    val beginIndex: Int,
    val endIndex: Int,
)
