/*
 * Runs Korean named-entity recognition with a TensorFlow Lite model, plus noun extraction with
 * Komoran, and hands both results to a ViscuitNlpListener. start() loads everything in the
 * background on an IO coroutine: the memory-mapped model, the vocabulary map, a FeatureConverter
 * built over that map, and a Komoran analyzer. inference() needs that coroutine to have finished.
 * It converts the text to token ids, runs the interpreter, decodes the logits through
 * NerResultAnalyzer and runs the noun filter. It then puts both lists into a Bundle. destroy()
 * waits for a load still running, then closes the interpreter and drops the analyzer and
 * vocabulary.
 */
package com.evviren.viscuit.nlp.deeplearning

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.annotation.WorkerThread
import com.evviren.viscuit.nlp.ViscuitNlp
import com.evviren.viscuit.nlp.ViscuitNlpListener
import com.evviren.viscuit.nlp.dto.PartsOfSpeech
import com.evviren.viscuit.nlp.transformers.Feature
import com.evviren.viscuit.nlp.transformers.FeatureConverter
import com.evviren.viscuit.util.LogUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.co.shineware.nlp.komoran.constant.DEFAULT_MODEL
import kr.co.shineware.nlp.komoran.core.Komoran
import org.tensorflow.lite.Interpreter

class NerNlp(
    private val context: Context,
    private val nlpListener: ViscuitNlpListener
) : ViscuitNlp {
    /**
     * Uses the IO dispatcher so that file mapping, dictionary reading and Komoran construction
     * stay off the caller's thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var mLoadJob: Job? = null

    /**
     * Read-only mapping of the whole model file; it stays null if mapping throws, and the
     * interpreter is built from it.
     */
    private var mFileBuffer: ByteBuffer? = null
    private var mTfLiteOptions = Interpreter.Options()
    private var mTfLite: Interpreter? = null
    /**
     * Maps each vocabulary line to its zero-based line number, which is the id FeatureConverter
     * emits.
     */
    private val mVocabDic: MutableMap<String, Int> = LinkedHashMap()

    private var mFeatureConverter: FeatureConverter? = null
    private var mKomoran: Komoran? = null

    /**
     * Set once start()'s loading has built everything and the interpreter exists, cleared by
     * destroy(), and reported by isAvailable().
     */
    @Volatile
    private var mModelLoaded = false

    companion object {
        private const val ASSETS_NAME = "ner_models"
        private const val MODEL_NAME = "KoELECTRA_small_v3_modu_ner_hy.tflite"
        private const val MODEL_PATH = "$ASSETS_NAME/$MODEL_NAME"
        private const val DIC_NAME = "KoELECTRA_vocab.txt"
        private const val DIC_PATH = "$ASSETS_NAME/$DIC_NAME"
        private const val NUM_LITE_THREADS = 4
        /**
         * Must equal the second dimension of the model's logits output, (1, 40, 31), which
         * analyzeNer allocates and NerResultAnalyzer also assumes.
         */
        private const val MAX_SEQ_LEN = 40
        private const val DO_LOWER_CASE = false
        private const val PAD_TO_MAX_LENGTH = true
    }

    override fun start() {
        LogUtil.d("start")

        // Order matters: the vocabulary is filled before FeatureConverter is constructed over
        // mVocabDic. Until this block completes, mFeatureConverter and mKomoran are null and
        // isAvailable() is false.
        mLoadJob = coroutineScope.launch {
            loadModel()
            loadDictionary()
            ensureActive()
            mFeatureConverter = FeatureConverter(mVocabDic, DO_LOWER_CASE, MAX_SEQ_LEN, PAD_TO_MAX_LENGTH)
            mKomoran = Komoran(DEFAULT_MODEL.LIGHT)
            mModelLoaded = mTfLite != null
        }
    }

    /**
     * Cancels and waits for a load still running, so that nothing it creates outlives this call,
     * then closes the native interpreter once and nulls it, so a second call skips the close.
     */
    override fun destroy() {
        LogUtil.d("destroy")
        runBlocking { mLoadJob?.cancelAndJoin() }
        mModelLoaded = false
        if (mTfLite != null) {
            LogUtil.d("Unload model...")
            mTfLite!!.close()
            mTfLite = null
        }
        LogUtil.d("Unload Dictionary...")

        mKomoran = null
        mVocabDic.clear()
    }

    private fun loadModel() {
        try {
            // The model is read from the app-specific external files directory, while the
            // vocabulary comes from the APK assets.
            val inputModelPath = context.getExternalFilesDir(null)?.absolutePath + "/" + MODEL_PATH
            val inputModelFile = File(inputModelPath)

            FileInputStream(inputModelFile).use { fp ->
                val fc = fp.channel

                val path = Paths.get(inputModelPath)
                // The mapping starts at offset 0 and covers the file's full size, taken from a
                // second channel opened on the same path. It stays valid once both are closed.
                FileChannel.open(path).use { fileChannel ->
                    mFileBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size())
                }
            }
        } catch (e: IOException) {
            LogUtil.e("error=$e")
        }

        mTfLiteOptions.setNumThreads(NUM_LITE_THREADS)
        // If mapping failed, mFileBuffer is null and mTfLite stays null.
        mTfLite = mFileBuffer?.let { Interpreter(it, mTfLiteOptions) }
        LogUtil.d("TFLite model: \"$MODEL_NAME\" loaded.")
    }

    private fun loadDictionary() {
        var index = 0
        try {
            context.assets.open(DIC_PATH).use { fileIn ->
                BufferedReader(InputStreamReader(fileIn)).use { reader ->
                    while (reader.ready()) {
                        val key: String = reader.readLine()
                        mVocabDic[key] = index++
                    }
                }
                LogUtil.d("dictionary: \"$DIC_NAME\" loaded.")
            }
        } catch (e: IOException) {
            LogUtil.e("error=$e")
        }
    }

    /**
     * Text goes through FeatureConverter to ids, then through one interpreter run to per-position
     * logits. Those logits and the converter's tokens go to NerResultAnalyzer, which decodes the
     * entities.
     */
    @WorkerThread
    private fun analyzeNer(text: String): NerResultAnalyzer {
        LogUtil.d("TFLite model: \"$MODEL_NAME\" running...")

        LogUtil.d("Convert feature...")
        val feature: Feature = mFeatureConverter!!.convert(text)

        LogUtil.d("Set inputs...:$text")
        val curInputSeqLen = feature.inputIds.size

        // Adds the batch dimension of 1 that the model input expects.
        val inputIds = Array(1) { IntArray(curInputSeqLen) }
        for ( i in 0 until curInputSeqLen) {
            inputIds[0][i] = feature.inputIds[i]
        }

        //== OUTPUTS ================================================================================
        // 0: 'logits' -> (1, 40, 31)
        val outputMap: MutableMap<Int, Any> = LinkedHashMap()

        // Fixed at MAX_SEQ_LEN rows of 31 classes, independent of curInputSeqLen; the converter is
        // configured to pad to MAX_SEQ_LEN.
        val logits = Array(1) { Array(MAX_SEQ_LEN) { FloatArray(31) } }
        outputMap[0] = logits

        LogUtil.d("Run inference...")
        val moduleForwardStartTime = SystemClock.elapsedRealtime()
        // Output tensor index 0 is written into logits through the outputMap entry.
        mTfLite!!.runForMultipleInputsOutputs(arrayOf(inputIds), outputMap)
        val moduleForwardDuration = SystemClock.elapsedRealtime() - moduleForwardStartTime

        // Passes only the single batch row, so the analyzer sees 40 rows of 31 logits.
        val result = NerResultAnalyzer(feature.tokens, logits[0], moduleForwardDuration)
        result.analyze()

        LogUtil.d("Finish!")
        return result
    }

    /**
     * Keeps noun-like Komoran tags. "NNG" and "NNP" pass because they start with "N", "NA" is
     * excluded, "SN" is added explicitly, and "VV" is dropped.
     */
    private fun analyzePos(stt: String): ArrayList<PartsOfSpeech> {
        val posResult = ArrayList<PartsOfSpeech>()
        // If start() has not yet created Komoran, result is null and an empty list is returned.
        val result = mKomoran?.analyze(stt)
        try {
            result?.tokenList?.forEach {
                if ((it.pos.startsWith("N") && it.pos != "NA") || it.pos == "SN") {
                    posResult.add(PartsOfSpeech(it.pos, it.morph))
                }
            }
        } catch (e : NullPointerException){
            LogUtil.d("Catch NullPointerException from KOMORAN TokenList Library")
        }

        return posResult
    }

    override fun isAvailable(): Boolean = mModelLoaded

    override fun inference(messageId: String, stt: String) {
        LogUtil.d("message id=$messageId,stt=$stt")
        val nerResult = analyzeNer(stt)
        LogUtil.d("inference result: $nerResult")
        val posResult = analyzePos(stt)
        val bundle = Bundle()
        // Listeners read the entities under "Ne-slots" and the filtered nouns under "Nouns".
        bundle.putParcelableArrayList("Ne-slots", nerResult.result)
        bundle.putParcelableArrayList("Nouns", posResult)
        nlpListener.onNerResults(messageId, bundle)
    }
}
