/*
 * Declares the lifecycle and availability calls an NLP engine exposes, plus inference keyed by a
 * message id.
 */
package com.evviren.viscuit.nlp

interface ViscuitNlp {

    fun start()
    fun destroy()
    fun isAvailable(): Boolean
    fun inference(messageId: String, stt: String)
}
