/*
 * Replacement for the outside library KOMORAN (Korean morphological analyzer), written from the
 * project's calls: the model choice passed to Komoran(...). Only the members the project calls.
 */
package kr.co.shineware.nlp.komoran.constant

@Suppress("ClassName")
enum class DEFAULT_MODEL {
    FULL,
    LIGHT,
}
