/*
 * Listens for a wake word with a PocketSphinx keyphrase search and reports it through a
 * WakeupCallback. start copies the bundled models to local storage, builds a recognizer whose
 * keyword threshold comes from the configured sensibility, and begins listening, with this object
 * as the recognizer's listener. The first partial hypothesis containing the wake word fires
 * onWakeupDetected and shuts the recognizer down, so start must be called again to listen anew.
 */
package com.evviren.viscuit.wakeup

import android.content.Context
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.util.LogUtil
import edu.cmu.pocketsphinx.Assets
import edu.cmu.pocketsphinx.Hypothesis
import edu.cmu.pocketsphinx.RecognitionListener
import edu.cmu.pocketsphinx.SpeechRecognizer
import edu.cmu.pocketsphinx.SpeechRecognizerSetup
import java.io.File
import java.io.IOException

class PocketSphinxDetector constructor(
    private val context: Context,
    callback: WakeupCallback
) : WakeupDetector(context, callback), RecognitionListener {

    /**
     * Ties the keyphrase search to the startListening call below, so both must use this same name.
     */
    private val WAKEWORD_SEARCH = "WAKEWORD_SEARCH"
    private var mRecognizer: SpeechRecognizer? = null
    private val mContext = context
    private var mCallback: WakeupCallback? = callback
    private var mIsRecording = false

    override fun start() {
        if (mIsRecording) {
            return
        }

        try {
            // Each step of sensibility lowers the threshold a hundredfold: a sensibility of 3
            // builds the string "1.e-6", that is 0.000001, and a lower threshold accepts the
            // keyphrase more readily.
            val sensibility = ViscuitModule.wakeupWordThresholdSensibility
            val assets = Assets(context)
            // syncAssets copies the app's assets to device storage and returns that directory,
            // which is why the models are opened as plain Files.
            val assetDir = assets.syncAssets()
            // Threshold is 1e-(2 * sensibility)
            val keywordThreshold = "1.e-${2 * sensibility}".toFloat()
            mRecognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(File(assetDir, "models/en-us-ptm"))
                .setDictionary(File(assetDir, "models/lm/words.dic"))
                .setKeywordThreshold(keywordThreshold)
                .recognizer

            mRecognizer?.addKeyphraseSearch(WAKEWORD_SEARCH, ViscuitModule.wakeupWord)
            mRecognizer?.addListener(this)
            mRecognizer?.startListening(WAKEWORD_SEARCH)

            mCallback?.onWakeupDetectorStart()
            // The flag is set only after listening has begun, so an IOException leaves it false
            // and a later start can retry.
            mIsRecording = true
            LogUtil.d("... listening")
        } catch (e: IOException) {
            LogUtil.e(e.toString())
        }
    }

    override fun executeWweDetect() {
        LogUtil.d("executeWweDetect")
    }

    override fun stopAll() {
        stopWweDetect()
    }

    override fun stopWweDetect() {
        LogUtil.d("stopWweDetect")
        // Clearing mIsRecording lets start's guard pass, so the next start builds a new
        // recognizer; stopAll takes this same path.
        if (mRecognizer != null) {
            mRecognizer?.removeListener(this)
            mRecognizer?.cancel()
            mRecognizer?.shutdown()
            mIsRecording = false
            LogUtil.d("PocketSphinx Recognizer was shutdown")
        }
    }

    override fun onBeginningOfSpeech() {
    }

    override fun onEndOfSpeech() {
    }

    override fun onPartialResult(hypothesis: Hypothesis?) {
        if (null != hypothesis) {
            val text = hypothesis.getHypstr()
            LogUtil.d("hypothesis=$text")
            // Matching on partial results reacts as soon as the phrase appears, without waiting
            // for end of speech or a final result.
            if (text.contains(ViscuitModule.wakeupWord)) {
                mCallback?.onWakeupDetected()
                // The recognizer is shut down right after the callback, so detection stops until
                // start builds a new one.
                stopWweDetect()
            }
        }
    }

    override fun onResult(hypothesis: Hypothesis?) {
        LogUtil.d("onResult() $hypothesis")
    }

    override fun onError(error: Exception?) {
        LogUtil.d("onError() $error")
    }

    override fun onTimeout() {
        LogUtil.d("onTimeout()")
    }

}
