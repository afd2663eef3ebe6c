/*
 * Replacement for the outside library KOMORAN (Korean morphological analyzer), written from the
 * project's calls: the result of Komoran.analyze, the morphemes of the sentence in order.
 */
package kr.co.shineware.nlp.komoran.model

class KomoranResult(val tokenList: List<Token>) {
    override fun toString(): String = tokenList.joinToString(" ") { "${it.morph}/${it.pos}" }
}
