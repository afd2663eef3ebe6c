/*
 * The TTS server's API: the text goes as a JSON body, and the reply names the audio's link.
 */
package com.evviren.viscuit.retrofit

import com.evviren.viscuit.tts.retrofit.TtsRequest
import com.evviren.viscuit.tts.retrofit.TtsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RetrofitTtsApi {
    @POST("tts")
    fun requestTts(@Body request: TtsRequest): Call<TtsResponse>
}
