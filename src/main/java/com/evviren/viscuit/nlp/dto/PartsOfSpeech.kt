/*
 * Parcelable pair of a part-of-speech label and its morph; toString prints the pos first.
 */
package com.evviren.viscuit.nlp.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PartsOfSpeech(
    val pos: String,
    val morph: String
) : Parcelable {
    override fun toString() : String {
        return "PoS(${this.pos}, ${this.morph})"
    }
}
