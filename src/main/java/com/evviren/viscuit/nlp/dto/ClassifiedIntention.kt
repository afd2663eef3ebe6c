/*
 * Holds lists of domain and intent labels as a Parcelable, so it can be carried inside an Android
 * Bundle.
 */
package com.evviren.viscuit.nlp.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class ClassifiedIntention(
    val domain : ArrayList<String>,
    val intent : ArrayList<String>
) : Parcelable {

    override fun toString() : String {
        return "domain : $domain, intent : $intent"
    }
}
