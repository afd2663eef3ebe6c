/*
 * Runs on-device sentence classification with a TensorFlow Lite model. start() loads the model
 * file from the app's external files directory and the vocabulary from assets on an IO coroutine,
 * builds a FeatureConverter from that vocabulary, then notifies the listener. inference() turns a
 * sentence into token ids, derives attention masks and token type ids, runs the interpreter, and
 * passes the logits to an analyzer chosen by the configured type; the result reaches the listener
 * in a Bundle. destroy() waits for a load still running, then closes the interpreter and empties
 * the vocabulary, and isAvailable() reports only whether an interpreter exists.
 */
package com.evviren.viscuit.nlp.deeplearning

import android.content.Context
import android.content.res.AssetManager
import android.os.Bundle
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.nlp.ViscuitNlp
import com.evviren.viscuit.nlp.ViscuitNlpListener
import com.evviren.viscuit.nlp.transformers.Feature
import com.evviren.viscuit.nlp.transformers.FeatureConverter
import com.evviren.viscuit.util.LogUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tensorflow.lite.Interpreter

class ClassificationNlp(private val context: Context,
                        private val nlpListener: ViscuitNlpListener) : ViscuitNlp {
  companion object {
    private const val ASSETS_NAME = "classification_models"

    private const val NUM_LITE_THREADS = 4
    private const val MAX_SEQ_LEN = 40
    private const val DO_LOWER_CASE = false
    private const val PAD_TO_MAX_LENGTH = true
  }

  /**
   * Work launched here runs on the IO dispatcher, so start() returns before loading finishes and
   * callers must wait for onNlpModuleReady.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.IO)
  private var mLoadJob: Job? = null

  private var mTfLite: Interpreter? = null
  /**
   * Maps each vocabulary token to its line index; loadDictionary fills it and FeatureConverter
   * reads it.
   */
  private val mVocabDic: MutableMap<String, Int> = LinkedHashMap()
  private var mFeatureConverter: FeatureConverter? = null

  private var mFileBuffer: ByteBuffer? = null
  private var mTfLiteOptions = Interpreter.Options()

  override fun start() {
    LogUtil.d("start")
    // The order matters: the dictionary must be filled before FeatureConverter is built from it,
    // and the listener hears only after both steps. Readiness is signalled even when the model
    // could not be loaded, which isAvailable() then shows as false, but not after destroy().
    mLoadJob = coroutineScope.launch {
      loadModel()
      loadDictionary()
      mFeatureConverter = FeatureConverter(
        mVocabDic, DO_LOWER_CASE, MAX_SEQ_LEN, PAD_TO_MAX_LENGTH)
      ensureActive()
      nlpListener.onNlpModuleReady()
    }
  }

  override fun destroy() {
    LogUtil.d("destroy")
    // Cancels and waits for a load still running, so that nothing it creates outlives this call.
    runBlocking { mLoadJob?.cancelAndJoin() }
    // Setting the reference to null after close makes isAvailable() return false from then on.
    mTfLite?.let {
      LogUtil.d("Unload model...")
      it.close()
      mTfLite = null
    }

    LogUtil.d("Unload Dictionary...")
    mVocabDic.clear()
  }

  override fun isAvailable(): Boolean {
    return mTfLite != null
  }

  override fun inference(messageId: String, stt: String) {
    val viscuitConfigType = ViscuitModule.getViscuitConfigType()

    LogUtil.d(
      "TFLite model: \"${
        ViscuitConfig.getClassificationModelName(viscuitConfigType)}\" running...")

    // Requires start() to have finished, because mFeatureConverter stays null until the loading
    // coroutine builds it.
    val feature: Feature = mFeatureConverter!!.convert(stt)

    val inputLen = feature.inputIds.size
    val attentionMasks = Array(1) { IntArray(inputLen) }
    val inputIds = Array(1) { IntArray(inputLen) }
    val tokenTypeIds = Array(1) { IntArray(inputLen) }

    // A token id of 0 is treated as padding: ids [5, 9, 0] give masks [1, 1, 0]. Every token type
    // id is 0, so the input is a single segment.
    for (i in 0 until inputLen) {
      inputIds[0][i] = feature.inputIds[i]
      attentionMasks[0][i] = if (inputIds[0][i] == 0) 0 else 1
      tokenTypeIds[0][i] = 0
    }

    // Create a ClassificationResultAnalyzer
    val classificationResultAnalyzer = if (ViscuitModule.getViscuitConfigType() == ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
      ClassificationResultAnalyzerForCcockpit() else ClassificationResultAnalyzerForAro()

    // Creating outputs array (Predicted result)
    val outputArray: MutableMap<Int, Any> = LinkedHashMap()
    val logits = Array(1) { FloatArray(classificationResultAnalyzer.getLabelNamesLength()) }
    // Output tensor 0 is bound to logits, so the interpreter writes its scores straight into the
    // array that analyze() reads.
    outputArray[0] = logits

    // Max sequence length is 40
    // Run inference with the input text
    mTfLite!!.runForMultipleInputsOutputs(
      arrayOf(attentionMasks, inputIds, tokenTypeIds), outputArray)

    // Find domain and intention
    val classifiedResult = classificationResultAnalyzer.analyze(logits)

    // Building result bundle
    val bundle = Bundle()
    // The listener receives the classification under "classifiedIntention" and the original text
    // under "sentence".
    bundle.putParcelable("classifiedIntention", classifiedResult)
    bundle.putString("sentence", stt)
    nlpListener.onClassificationResults(messageId, bundle)
  }

  private fun loadModel() {
    try {
      val viscuitConfigType = ViscuitModule.getViscuitConfigType()
      // The model comes from the external files directory, while the vocabulary is read from
      // assets.
      val inputModelPath = "${context.getExternalFilesDir(null)?.absolutePath}/$ASSETS_NAME/${ViscuitConfig.getClassificationModelName(
          viscuitConfigType)}"
      val inputModelFile = File(inputModelPath)
      FileInputStream(inputModelFile).use { fileInputStream ->
        val path = Paths.get(inputModelPath)
        // Maps the whole file read-only; the length is taken from a second channel opened on the
        // same path. The mapping stays valid once both are closed.
        FileChannel.open(path).use { fc ->
          mFileBuffer = fileInputStream.channel.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
        }
      }
    } catch (e: IOException) {
      LogUtil.e("error=$e")
    }

    mTfLiteOptions.setNumThreads(NUM_LITE_THREADS)
    mTfLite = if (mFileBuffer != null) Interpreter(mFileBuffer!!, mTfLiteOptions) else null

    val viscuitConfigType = ViscuitModule.getViscuitConfigType()
    LogUtil.d("TFLite model: ${ViscuitConfig.getClassificationModelName(viscuitConfigType)} loaded.")
  }

  private fun loadDictionary() {
    // Each line is one token, and its zero-based line number is its id: the third line gets id 2.
    // A repeated token keeps the id of its later line.
    val stream: InputStream = context.resources.assets.open("${ASSETS_NAME}/${ViscuitConfig.getClassificationVocabPath()}",
      AssetManager.ACCESS_BUFFER)
    BufferedReader(InputStreamReader(stream)).use { reader ->
      var line: String? = reader.readLine()
      var index = 0
      while (line != null) {
        mVocabDic[line] = index++
        line = reader.readLine()
      }
    }
    LogUtil.d("dictionary: ${ViscuitConfig.getClassificationVocabPath()} loaded.")
  }
}
