/*
 * Sends text to a remote TTS service through Retrofit and reports each outcome asynchronously to
 * the given listener. init only sets the availability flag that isAvailable reports. requestTTS
 * enqueues one call per request, and its callback turns every HTTP result or transport error into
 * exactly one onSuccess or onFailure call.
 */
package com.evviren.viscuit.tts.retrofit

import com.evviren.viscuit.retrofit.RetrofitObject
import com.evviren.viscuit.retrofit.RetrofitTtsApi
import com.evviren.viscuit.tts.ViscuitTTSGenerator
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import com.evviren.viscuit.util.LogUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AmazonApiTTSGenerator: ViscuitTTSGenerator {

    private val ttsApiService: RetrofitTtsApi = RetrofitObject.retrofitTtsApiService()

    /**
     * Set only by init; requestTTS never reads it, so callers decide whether to check isAvailable
     * first.
     */
    private var mIsAvailable = false

    override fun init() {
        mIsAvailable = true
    }

    override fun destroy() {
    }

    override fun isAvailable(): Boolean {
        return mIsAvailable
    }

    override fun requestTTS(ttsText: String, responseListener: ViscuitTtsResponseListener) {
        val call = ttsApiService.requestTts(TtsRequest(ttsText))
        call.enqueue(object : Callback<TtsResponse> {
            override fun onResponse(call: Call<TtsResponse>, response: Response<TtsResponse>) {
                LogUtil.d("response code=${response.code()}")
                if (response.isSuccessful) {
                    val body = response.body()
                    // All four checks must pass, so result "SUCCESS" with an empty link still
                    // fails; the failure text embeds the data class toString, or null when the
                    // body is missing.
                    if (body != null && body.result == "SUCCESS" && body.message.isNotEmpty() && body.link.isNotEmpty())
                        responseListener.onSuccess(body.message, body.link)
                    else
                        responseListener.onFailure("TTS server response=$body")
                } else if (response.errorBody() != null) {
                    // Only a 400 passes its error body text to the listener; other codes with an
                    // error body, and responses without one, report null.
                    if (response.code() == 400)
                        responseListener.onFailure(response.errorBody()?.string())
                    else
                        responseListener.onFailure(null)
                } else
                    responseListener.onFailure(null)
            }

            override fun onFailure(call: Call<TtsResponse>, t: Throwable) {
                LogUtil.d("error=$t")
                // Network or conversion errors arrive here, and the listener receives the
                // throwable's string form.
                responseListener.onFailure(t.toString())
            }
        })
    }
}
