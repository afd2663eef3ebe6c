/*
 * Adapts the platform SpeechRecognizer to the library's recognizer and listener contracts.
 * create() builds the platform recognizer and a reusable Korean free-form intent. startListening()
 * records the caller's message id and starts a session. The inner platform listener relays each
 * callback, tagged with that id and with error codes turned into ViscuitError. The recorded id is
 * the only state shared between calls and callbacks, and create() must run first.
 */
package com.evviren.viscuit.asr.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.asr.ViscuitRecognitionListener
import com.evviren.viscuit.asr.ViscuitSpeechRecognizer
import com.evviren.viscuit.util.LogUtil

class AndroidSpeechRecognizer(
    private val context: Context,
    private val recognitionListener: ViscuitRecognitionListener
) : ViscuitSpeechRecognizer {
    /**
     * Set only by create(); destroy(), startListening() and stopListening() throw
     * UninitializedPropertyAccessException if they are called before it.
     */
    private lateinit var mSpeechRecognizer: SpeechRecognizer
    private val mRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    /**
     * Holds the id from the latest startListening() call; every relayed callback reports it, so
     * callbacks that arrive after a new start are credited to the new id.
     */
    private var mCurrentMessageId = ""

    override fun create() {
        LogUtil.d("create")
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            // mRecognitionListener is set while the object is constructed, so it is ready when
            // create() runs even though it is declared further down.
            setRecognitionListener(mRecognitionListener)
        }
        // putExtra returns the same intent, so apply adds the language, a limit of five results
        // and partial-result delivery to mRecognizerIntent itself.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        // Reported synchronously at the end of create(), once both the recognizer and the intent
        // are ready.
        recognitionListener.onSpeechRecognizerReady()
    }

    override fun destroy() {
        LogUtil.d("destroy")
        mSpeechRecognizer.destroy()
    }

    override fun isAvailable(): Boolean {
        val isRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context)
        LogUtil.d("isRecognitionAvailable=$isRecognitionAvailable")
        return isRecognitionAvailable
    }

    override fun startListening(messageId: String) {
        LogUtil.d("message id=$messageId")
        // Stored before starting so that the first callbacks of this session already carry the new
        // id.
        mCurrentMessageId = messageId
        mSpeechRecognizer.startListening(mRecognizerIntent)
    }

    override fun stopListening(messageId: String) {
        LogUtil.d("message id=$messageId")
        // The platform call takes no id; the argument is only logged. Cancelling, unlike the
        // platform's stopListening(), delivers no result for the stopped session.
        mSpeechRecognizer.cancel()
    }

    private val mRecognitionListener: RecognitionListener = object: RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            LogUtil.d("onReadyForSpeech")
            recognitionListener.onReadyForSpeech(mCurrentMessageId, params)
        }

        override fun onBeginningOfSpeech() {
            LogUtil.d("onBeginningOfSpeech")
            recognitionListener.onBeginningOfSpeech(mCurrentMessageId)
        }

        override fun onRmsChanged(rmsdB: Float) {
            recognitionListener.onRmsChanged(mCurrentMessageId, rmsdB)
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            LogUtil.d("onBufferReceived")
            recognitionListener.onBufferReceived(mCurrentMessageId, buffer)

        }

        override fun onEndOfSpeech() {
            LogUtil.d("onEndOfSpeech")
            recognitionListener.onEndOfSpeech(mCurrentMessageId)
        }

        override fun onError(error: Int) {
            LogUtil.d("onError $error")
            // Each platform code maps to the ViscuitError with the same meaning, for example
            // ERROR_NO_MATCH to ASR_NO_MATCH; any other code becomes UNKNOWN_ERROR.
            val visError = when (error) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->  ViscuitError.ASR_NETWORK_TIMEOUT
                SpeechRecognizer.ERROR_NETWORK -> ViscuitError.ASR_ERROR_NETWORK
                SpeechRecognizer.ERROR_AUDIO -> ViscuitError.ASR_ERROR_AUDIO
                SpeechRecognizer.ERROR_SERVER -> ViscuitError.ASR_ERROR_SERVER
                SpeechRecognizer.ERROR_CLIENT -> ViscuitError.ASR_ERROR_CLIENT
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> ViscuitError.ASR_SPEECH_TIMEOUT
                SpeechRecognizer.ERROR_NO_MATCH -> ViscuitError.ASR_NO_MATCH
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> ViscuitError.ASR_RECOGNIZER_BUSY
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> ViscuitError.ASR_INSUFFICIENT_PERMISSIONS
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> ViscuitError.ASR_TOO_MANY_REQUESTS
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> ViscuitError.ASR_SERVER_DISCONNECTED
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> ViscuitError.ASR_LANGUAGE_NOT_SUPPORTED
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> ViscuitError.ASR_LANGUAGE_UNAVAILABLE
                else -> ViscuitError.UNKNOWN_ERROR
            }
            recognitionListener.onError(mCurrentMessageId, visError)
        }

        override fun onResults(results: Bundle?) {
            recognitionListener.onResults(mCurrentMessageId, results)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            recognitionListener.onPartialResults(mCurrentMessageId, partialResults)
        }

        override fun onEvent(eventType: Int, params: Bundle?) {
            recognitionListener.onEvent(mCurrentMessageId, eventType, params)
        }
    }
}
