/*
 * Receives an NLP engine's readiness signal and its NER and classification results as Bundles
 * tagged with a message id.
 */
package com.evviren.viscuit.nlp

import android.os.Bundle

interface ViscuitNlpListener {

    fun onNlpModuleReady()
    fun onNerResults(messageId: String, results: Bundle)
    fun onClassificationResults(messageId: String, results: Bundle)
}
