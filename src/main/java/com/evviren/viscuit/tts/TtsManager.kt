/*
 * Picks the speech generator for the app, owns it and passes text requests to it. init must run
 * first: it subscribes, inside the given scope, to the event that signals the deep-learning models
 * are ready. Only when that event arrives is a generator built from the configured type and
 * initialised. Until then, or when the type is unknown, request reports failure through the
 * listener. release destroys whichever generator exists.
 */
package com.evviren.viscuit.tts

import android.content.Context
import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.tts.deeplearning.FastSpeech2TTSGenerator
import com.evviren.viscuit.tts.retrofit.AmazonApiTTSGenerator
import com.evviren.viscuit.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TtsManager
 */
class TtsManager(private val context: Context, private val coroutineScope: CoroutineScope) : ManagerInterface {
    /** [ViscuitTTSGenerator]  */
    private var mTTSGenerator: ViscuitTTSGenerator? = null

    override fun init() {
        LogUtil.d("init")
        initEventFlow()
    }

    override fun start() {
        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")
        mTTSGenerator?.destroy()
    }

    private fun initEventFlow() {
        coroutineScope.launch {
            ViscuitEventBus.get()
                .subscribeEvent(ViscuitEvent.DEEPLEARNING_MODEL_PREPARED) {
                    mTTSGenerator = createTTSGenerator()
                    mTTSGenerator?.init()
                }
        }
    }

    private fun createTTSGenerator(): ViscuitTTSGenerator? {
        LogUtil.d("createTTSGenerator")

        val ttsType = ViscuitConfig.getTtsType(ViscuitModule.viscuitConfigType)

        // Only these two exact strings select a generator; any other value leaves mTTSGenerator
        // null, so every request fails.
        return when (ttsType) {
            ViscuitConfig.TTS_EMBEDDED -> FastSpeech2TTSGenerator(context)
            ViscuitConfig.TTS_SERVER -> AmazonApiTTSGenerator()
            else -> null
        }
    }

    fun request(text: String, responseListener: ViscuitTtsResponseListener) {
        if (mTTSGenerator == null) {
            responseListener.onFailure("Cannot generate Audiodata : TTSGenerator is null")
        } else {
            mTTSGenerator?.requestTTS(text, responseListener)
        }
    }
}
