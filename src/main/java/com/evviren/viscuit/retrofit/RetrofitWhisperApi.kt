/*
 * The Whisper server's API: the recorded speech goes as a multipart upload, and the reply is a
 * JSON object that holds the transcription.
 */
package com.evviren.viscuit.retrofit

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface RetrofitWhisperApi {
    @Multipart
    @POST("whisper")
    fun requestWhisperAsr(@Part speech: MultipartBody.Part): Call<JsonObject>
}
