/*
 * Stand-in for PocketSphinx's listener interface: the callbacks that its recognizer delivers on
 * the main thread.
 */
package edu.cmu.pocketsphinx

interface RecognitionListener {
    fun onBeginningOfSpeech()
    fun onEndOfSpeech()
    fun onPartialResult(hypothesis: Hypothesis?)
    fun onResult(hypothesis: Hypothesis?)
    fun onError(error: Exception?)
    fun onTimeout()
}
