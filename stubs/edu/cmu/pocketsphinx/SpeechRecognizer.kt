/*
 * Stand-in for PocketSphinx's keyphrase recognizer (a native engine that the JVM can't run), with
 * only the members that the project calls. startListening reads 16 kHz mono audio from AudioRecord
 * on its own thread in frames of 0.1 s. Instead of decoding phonemes it spots the keyphrase by
 * loudness: three frames in a row whose RMS reaches 32767 * threshold^0.1 (about 1300 at 1e-14;
 * a lower threshold accepts quieter audio) report the keyphrase as a partial hypothesis on the
 * main thread.
 */
package edu.cmu.pocketsphinx

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.math.pow
import kotlin.math.sqrt

class SpeechRecognizer @SuppressLint("MissingPermission") internal constructor(keywordThreshold: Float) {
    companion object {
        private const val SAMPLE_RATE = 16000
        private const val FRAME_LENGTH = SAMPLE_RATE / 10
        private const val LOUD_FRAMES = 3
    }

    private val mMinRms = 32767 * keywordThreshold.toDouble().pow(0.1)
    private val mSearches = mutableMapOf<String, String>()
    private val mListeners = mutableListOf<RecognitionListener>()
    private val mMainHandler = Handler(Looper.getMainLooper())
    private val mRecorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, FRAME_LENGTH * 2 * 4
    )
    @Volatile private var mThread: Thread? = null

    init {
        if (mRecorder.state != AudioRecord.STATE_INITIALIZED) {
            mRecorder.release()
            throw IOException("Failed to initialize recorder. Microphone might be already in use.")
        }
    }

    fun addKeyphraseSearch(name: String, keyphrase: String) {
        mSearches[name] = keyphrase
    }

    fun addListener(listener: RecognitionListener) {
        synchronized(mListeners) { mListeners.add(listener) }
    }

    fun removeListener(listener: RecognitionListener) {
        synchronized(mListeners) { mListeners.remove(listener) }
    }

    fun startListening(searchName: String): Boolean {
        if (mThread != null) return false
        val keyphrase = mSearches[searchName] ?: throw IllegalArgumentException("no search $searchName")
        val thread = Thread { spot(keyphrase) }
        mThread = thread
        thread.start()
        return true
    }

    fun cancel(): Boolean {
        val thread = mThread ?: return false
        mThread = null
        thread.interrupt()
        thread.join()
        return true
    }

    fun shutdown() {
        cancel()
        mRecorder.release()
    }

    private fun spot(keyphrase: String) {
        val me = Thread.currentThread()
        val frame = ShortArray(FRAME_LENGTH)
        var loudFrames = 0
        mRecorder.startRecording()
        try {
            while (mThread === me) {
                var filled = 0
                while (filled < FRAME_LENGTH && mThread === me) {
                    val read = mRecorder.read(frame, filled, FRAME_LENGTH - filled)
                    if (read > 0) filled += read else Thread.sleep(10)
                }
                var sum = 0.0
                for (sample in frame) sum += sample.toDouble() * sample
                loudFrames = if (sqrt(sum / FRAME_LENGTH) >= mMinRms) loudFrames + 1 else 0
                if (loudFrames == LOUD_FRAMES) {
                    val hypothesis = Hypothesis(keyphrase)
                    mMainHandler.post {
                        if (mThread === me) synchronized(mListeners) { mListeners.toList() }.forEach { it.onPartialResult(hypothesis) }
                    }
                }
            }
        } catch (e: InterruptedException) {
            // cancel() ends the search
        } finally {
            mRecorder.stop()
        }
    }
}
