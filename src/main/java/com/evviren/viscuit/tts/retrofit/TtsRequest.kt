/*
 * Request body for the TTS call, which Gson serializes with the text under the key "message".
 */
package com.evviren.viscuit.tts.retrofit

import com.google.gson.annotations.SerializedName

data class TtsRequest(@SerializedName("message") val message: String)
