/*
 * Checks that AndroidSpeechRecognizer relays each platform SpeechRecognizer error code as its
 * ViscuitError (an unknown code as UNKNOWN_ERROR), tagged with the listening session's message id.
 */
package com.evviren.viscuit.asr.android

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.asr.ViscuitRecognitionListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Robolectric backs android.speech.SpeechRecognizer with ShadowSpeechRecognizer, which lets the
 * test reach the recognizer that the wrapper creates and fire its callbacks by hand.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidSpeechRecognizerTest {
    @Test
    fun mapsPlatformErrorCodesToViscuitErrors() {
        // Each onError call is kept as its message id paired with its error, in arrival order, so
        // the final comparison checks the mapping, the id, and that each code gave exactly one
        // callback.
        val errors = mutableListOf<Pair<String, ViscuitError>>()
        // Only onError matters here; every other callback is left empty so it records nothing.
        val listener = object : ViscuitRecognitionListener {
            override fun onSpeechRecognizerReady() {}
            override fun onReadyForSpeech(messageId: String, params: Bundle?) {}
            override fun onBeginningOfSpeech(messageId: String) {}
            override fun onRmsChanged(messageId: String, rmsdB: Float) {}
            override fun onBufferReceived(messageId: String, buffer: ByteArray?) {}
            override fun onEndOfSpeech(messageId: String) {}
            override fun onError(messageId: String, error: ViscuitError) { errors += messageId to error }
            override fun onResults(messageId: String, results: Bundle?) {}
            override fun onPartialResults(messageId: String, partialResults: Bundle?) {}
            override fun onEvent(messageId: String, eventType: Int, params: Bundle?) {}
        }
        val recognizer = AndroidSpeechRecognizer(RuntimeEnvironment.getApplication(), listener)
        recognizer.create()
        // The id "m1" starts a session, and every error triggered later must come back tagged with
        // it.
        recognizer.startListening("m1")
        // Idling the main looper runs the work queued on the main thread before the latest
        // platform recognizer is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // mapOf keeps insertion order, so keys and values line up position by position with the
        // order in which the errors are fired; 999 is a code outside this table and must map to
        // UNKNOWN_ERROR.
        val table = mapOf(
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT to ViscuitError.ASR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK to ViscuitError.ASR_ERROR_NETWORK,
            SpeechRecognizer.ERROR_AUDIO to ViscuitError.ASR_ERROR_AUDIO,
            SpeechRecognizer.ERROR_SERVER to ViscuitError.ASR_ERROR_SERVER,
            SpeechRecognizer.ERROR_CLIENT to ViscuitError.ASR_ERROR_CLIENT,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to ViscuitError.ASR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH to ViscuitError.ASR_NO_MATCH,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY to ViscuitError.ASR_RECOGNIZER_BUSY,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to ViscuitError.ASR_INSUFFICIENT_PERMISSIONS,
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS to ViscuitError.ASR_TOO_MANY_REQUESTS,
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED to ViscuitError.ASR_SERVER_DISCONNECTED,
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED to ViscuitError.ASR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE to ViscuitError.ASR_LANGUAGE_UNAVAILABLE,
            999 to ViscuitError.UNKNOWN_ERROR
        )
        // All fourteen codes go to the same recognizer, with no new startListening call in
        // between.
        for (code in table.keys) shadow.triggerOnError(code)
        // Whole lists are compared, so a missing, extra or reordered error fails; the first
        // expected pair, for example, is "m1" to ASR_NETWORK_TIMEOUT.
        assertEquals(table.values.map { "m1" to it }, errors)
    }
}
