/*
 * Implements the ViscuitSpeechRecognizer contract for a Google cloud back end. Every lifecycle and
 * listening call only writes a debug log line, with the message id where one is given, followed by
 * a warning. isAvailable always reports false.
 */
package com.evviren.viscuit.asr.google

import android.content.Context
import com.evviren.viscuit.asr.ViscuitRecognitionListener
import com.evviren.viscuit.asr.ViscuitSpeechRecognizer
import com.evviren.viscuit.util.LogUtil

/**
 * Google cloud speech recognizer
 */
class GoogleCloudSpeechRecognizer(

    // Context
    private val context: Context,

    // Recognition listener
    private val recognitionListener: ViscuitRecognitionListener) : ViscuitSpeechRecognizer {

    override fun create() {
        LogUtil.d("create")
        // Not yet implemented
        LogUtil.w("Not yet implemented")
    }

    override fun destroy() {
        LogUtil.d("destroy")
        // Not yet implemented
        LogUtil.w("Not yet implemented")
    }

    override fun isAvailable(): Boolean {
        // Fixed at false, so every call logs and returns the same value.
        val isRecognitionAvailable = false
        LogUtil.d("isRecognitionAvailable=$isRecognitionAvailable")
        return isRecognitionAvailable
    }

    override fun startListening(messageId: String) {
        // messageId is used only in this log line, and no callback reaches recognitionListener.
        LogUtil.d("message id=${messageId}")
        // Not yet implemented
        LogUtil.w("Not yet implemented")
    }

    override fun stopListening(messageId: String) {
        LogUtil.d("message id=${messageId}")
        // Not yet implemented
        LogUtil.w("Not yet implemented")
    }
}
