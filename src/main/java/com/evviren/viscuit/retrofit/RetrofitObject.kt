/*
 * Builds the Retrofit services for the TTS server and the Whisper server, with Gson for the JSON
 * bodies. The base URLs are settings with placeholder defaults; an app, a run or a test points
 * them at its servers before the services are built.
 */
package com.evviren.viscuit.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitObject {
    var ttsServerUrl: String = "https://tts.example/"
    var whisperServerUrl: String = "https://whisper.example/"

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun retrofitTtsApiService(): RetrofitTtsApi =
        retrofit(ttsServerUrl).create(RetrofitTtsApi::class.java)

    fun retrofitWhisperApiService(): RetrofitWhisperApi =
        retrofit(whisperServerUrl).create(RetrofitWhisperApi::class.java)
}
