/*
 * Minimal recognizer contract: create first, then listen per message id, and finally destroy.
 */
package com.evviren.viscuit.asr

interface ViscuitSpeechRecognizer {
    fun create()

    fun destroy()

    fun isAvailable(): Boolean

    fun startListening(messageId: String)

    fun stopListening(messageId: String)
}
