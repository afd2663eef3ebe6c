/*
 * Gson parses the reply keys result, link and message into this class, and the generator accepts
 * it only when result is "SUCCESS" and both strings are non-empty.
 */
package com.evviren.viscuit.tts.retrofit

import com.google.gson.annotations.SerializedName

data class TtsResponse(@SerializedName("result") val result: String,
                       @SerializedName("link") val link: String,
                       @SerializedName("message") val message: String)
