/*
 * Callbacks that deliver a TTS result as a URL or as samples, or an error.
 */
package com.evviren.viscuit.tts

/**
 * ViscuitTtsResponseListener
 */
interface ViscuitTtsResponseListener {
    fun onSuccess(ttsText: String, ttsUrl: String)
    fun onSuccess(ttsText: String, audioData: FloatArray)
    fun onFailure(error: String?)
}
