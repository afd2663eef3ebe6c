/*
 * Parcelable pair of a token and its tag; toString prints the token before the tag.
 */
package com.evviren.viscuit.nlp.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class NamedEntity(
    val tag: String,
    val token: String
) : Parcelable {
    override fun toString() : String {
        return "NE(${this.token}, ${this.tag})"
    }
}
