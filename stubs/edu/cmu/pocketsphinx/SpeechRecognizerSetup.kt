/*
 * Stand-in for PocketSphinx's recognizer setup, with only the members that the project calls. The
 * acoustic model and dictionary are kept for the engine they stand for; the keyword threshold sets
 * how loud the keyphrase must be (see SpeechRecognizer).
 */
package edu.cmu.pocketsphinx

import java.io.File
import java.io.IOException

class SpeechRecognizerSetup private constructor() {
    private var mAcousticModel: File? = null
    private var mDictionary: File? = null
    private var mKeywordThreshold = 1e-20f

    companion object {
        @JvmStatic
        fun defaultSetup(): SpeechRecognizerSetup = SpeechRecognizerSetup()
    }

    fun setAcousticModel(model: File): SpeechRecognizerSetup = apply { mAcousticModel = model }

    fun setDictionary(dictionary: File): SpeechRecognizerSetup = apply { mDictionary = dictionary }

    fun setKeywordThreshold(threshold: Float): SpeechRecognizerSetup = apply { mKeywordThreshold = threshold }

    val recognizer: SpeechRecognizer
        @Throws(IOException::class)
        get() = SpeechRecognizer(mKeywordThreshold)
}
