/*
 * Stand-in for PocketSphinx's recognition hypothesis: the recognized text.
 */
package edu.cmu.pocketsphinx

class Hypothesis(private val hypstr: String) {
    fun getHypstr(): String = hypstr

    override fun toString(): String = hypstr
}
