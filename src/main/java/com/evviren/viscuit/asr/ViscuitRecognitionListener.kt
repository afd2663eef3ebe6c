/*
 * Callback contract through which a speech recognizer reports progress; every speech callback
 * carries the message id of the listening session it belongs to.
 */
package com.evviren.viscuit.asr

import android.os.Bundle
import com.evviren.viscuit.api.ViscuitError

interface ViscuitRecognitionListener {
    /**
     * Carries no message id: AndroidSpeechRecognizer calls it once create() has finished its
     * setup.
     */
    fun onSpeechRecognizerReady()

    fun onReadyForSpeech(messageId: String, params: Bundle?)

    fun onBeginningOfSpeech(messageId: String)

    fun onRmsChanged(messageId: String, rmsdB: Float)

    fun onBufferReceived(messageId: String, buffer: ByteArray?)

    fun onEndOfSpeech(messageId: String)

    fun onError(messageId: String, error: ViscuitError)

    fun onResults(messageId: String, results: Bundle?)

    fun onPartialResults(messageId: String, partialResults: Bundle?)

    fun onEvent(messageId: String, eventType: Int, params: Bundle?)
}
