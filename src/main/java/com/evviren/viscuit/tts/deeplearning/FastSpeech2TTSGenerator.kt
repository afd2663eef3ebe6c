/*
 * Turns text into raw audio samples on the device with two TensorFlow Lite models run one after
 * the other. init starts a background IO coroutine that builds the text processor, memory-maps
 * both model files from the external files directory and loads a dictionary file, copying assets
 * there first if needed. requestTTS splits the text into sentences and turns each into ids. The
 * first interpreter turns the ids into a mel spectrogram tensor, the second turns that tensor into
 * samples, and the samples are appended. The interpreters are shared fields: a request before
 * loading has finished or after destroy fails, and destroy waits for a running load.
 */
package com.evviren.viscuit.tts.deeplearning

import android.content.Context
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.tts.ViscuitTTSGenerator
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import com.evviren.viscuit.tts.processor.KssProcessor
import com.evviren.viscuit.util.AssetUtil
import com.evviren.viscuit.util.LogUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kss.Kss
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * FastSpeech2TTSGenerator
 * Generates speech on the device with the 'FastSpeech2' model (Mel-Spectogram)
 * and the 'MB.MelGan' vocoder, using the KSS library for text processing.
 *
 */
class FastSpeech2TTSGenerator(private val context: Context) : ViscuitTTSGenerator {
    companion object {
        private const val ASSETS_NAME = "tts_models"
        private const val CMU_DICT_FILE_NAME = "cmudict.txt"
        private const val NUM_LITE_THREADS = 4
    }

    /** Support library for Korean Text-to-Speech */
    private var mKss: Kss? = null
    /** KSS Processor */
    private var mProcessor: KssProcessor? = null
    /** TF Lite Interpreter : FastSpeech2 */
    private var mFastSpeech2: Interpreter? = null
    /** TF Lite Interpreter : MB.MelGan */
    private var mMBMelGan: Interpreter? = null

    /** The coroutine scope on the IO dispatcher used to load the models. */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /** The model loading started by init; destroy cancels or waits for it. */
    private var mLoadJob: Job? = null

    override fun init() {
        LogUtil.d("init")
        initializeModel()
    }

    /**
     * This function is used to initialize the FastSpeech 2 and MB.MelGan models.
     * @return Unit
     */
    private fun initializeModel() {
        // This runs off the caller's thread, so init returns before the models exist; isAvailable
        // stays false until both interpreter fields are set here.
        mLoadJob = coroutineScope.launch {

            val externalDirPath = context.getExternalFilesDir(null)?.absolutePath

            val viscuitType = ViscuitModule.viscuitConfigType

            mKss = Kss()
            mProcessor = KssProcessor()

            val modelTTS = externalDirPath + File.separator + ASSETS_NAME + File.separator +
                    ViscuitConfig.getTtsModelName(viscuitType)
            // The model file name comes from the config for the current module type and is looked
            // up under tts_models; a failed load only logs and leaves the field null.
            mFastSpeech2 = loadModel(modelTTS)
            if (mFastSpeech2 == null) {
                LogUtil.e("Cannot load FastSpeech2 successfully")
            }

            val modelVOC = externalDirPath + File.separator + ASSETS_NAME + File.separator +
                    ViscuitConfig.getVocoderModelName(viscuitType)
            mMBMelGan = loadModel(modelVOC)
            if (mMBMelGan == null) {
                LogUtil.e("Cannot load MB.MelGan successfully")
            }

            // Load the CMUDict file into the processor.
            val file = copyFile(CMU_DICT_FILE_NAME)
            // copyFile returns the dictionary path whether or not the asset copy succeeded.
            mProcessor!!.loadCMUDict(file)
        }
    }

    override fun destroy() {
        LogUtil.d("destroy")
        // The load has no suspension point, so a running one is waited for and its models closed.
        runBlocking { mLoadJob?.cancelAndJoin() }
        if (mFastSpeech2 != null) {
            LogUtil.d("Unload FastSpeech2 model...")
            mFastSpeech2?.close()
            mFastSpeech2 = null
        }
        if (mMBMelGan != null) {
            LogUtil.d("Unload MBMelGan model...")
            mMBMelGan?.close()
            mMBMelGan = null
        }
        mKss = null
        mProcessor = null
    }

    override fun isAvailable(): Boolean {
        return mFastSpeech2 != null && mMBMelGan != null
    }

    /**
     * Inference runs synchronously on the calling thread, and the listener is called before this
     * returns.
     */
    override fun requestTTS(ttsText: String, responseListener: ViscuitTtsResponseListener) {
        val audioData = if (isAvailable()) inference(ttsText) else null

        if (audioData == null) {
            responseListener.onFailure("Cannot generate TTS AudioData")
        } else {
            responseListener.onSuccess(ttsText, audioData)
        }
    }

    /**
     * This function will return the audio data [FloatArray] from the param inputText.
     * @param inputText Sentences to be converted to speech
     */
    private fun inference(inputText: String): FloatArray? {
        LogUtil.d("start inference")
        // Example: "Hi. Bye." splits into "Hi", " Bye" and an empty string; the blank last piece
        // is skipped, so two sentences are synthesized and their samples are joined in order with
        // no gap.
        val inputTextArray = inputText.split(".")
        var floatList = mutableListOf<Float>()

        for (sentence in inputTextArray) {
            // Skip blank sentences
            if (sentence.isNullOrBlank()) {
                continue
            }

            val textIds = mProcessor!!.textToSequence(sentence)

            val melSpectogram = getMelSpectogram(textIds, 1.0f)

            val waveData = getAudio(melSpectogram)

            waveData?.let {
                for (data in waveData) {
                    floatList.add(data)
                }
            }
        }
        return if (floatList.isEmpty()) null else floatList.toFloatArray()
    }

    /**
     * This function load the model to the interpreter of TF Lite.
     *
     * @param modelPath The model file path
     * @return the TF Lite Interpreter
     */
    private fun loadModel(modelPath: String): Interpreter? {
        var buffer: MappedByteBuffer? = null
        // The whole file is mapped read-only; an IOException is logged and leaves buffer null,
        // which makes this return null instead of an interpreter.
        try {
            FileInputStream(File(modelPath)).use { inputStream ->
                FileChannel.open(File(modelPath).toPath()).use { fileChannel ->
                    buffer = inputStream.channel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size())
                }
            }
        }catch(e:IOException) {
            LogUtil.e("load Model ${modelPath} error=${e}")
        }

        val options = Interpreter.Options()
        options.setNumThreads(NUM_LITE_THREADS)

        return if(buffer != null) Interpreter(buffer, options) else null
    }

    /**
     * This function copies the files saved in assets to the external files directory.
     *
     * @return the absolute path of the file
     */
    private fun copyFile(strOutFileName: String): String {
        LogUtil.d("start copy file ${strOutFileName}")
        val file = File(context.getExternalFilesDir(null), strOutFileName)
        // Only the existence of the target file is checked; if it is present, the asset copy is
        // skipped.
        if (file.exists()) {
            LogUtil.d("file exists ${strOutFileName}")
            return file.absolutePath
        }

        try {
           // The whole tts_models asset folder is passed to the copy, not just the requested file;
           // any exception is logged and swallowed.
           AssetUtil.copyAssets(context, ASSETS_NAME)
        } catch (e: Exception) {
            LogUtil.e("copyFile: Failed to copy ${e}")
        }
        finally {
            LogUtil.d("end copy file ${strOutFileName}");
        }
        return file.absolutePath
    }

    /**
     * This function will make Mel-Spectogram through FastSpeech2 model.
     *
     * @return The TF Lite TensorBuffer which includes a Mel-Spectogram
     */
    private fun getMelSpectogram(textIds: IntArray, speed: Float): TensorBuffer {
        LogUtil.d("getMelSpectogram")

        // The !! throws if the model has not finished loading or destroy has run.
        val fastSpeech2 = mFastSpeech2!!

        // Input 0 is resized to one row of textIds.size ids, and tensors must be reallocated after
        // a resize and before running.
        fastSpeech2.resizeInput(0, intArrayOf(1, textIds.size))
        fastSpeech2.allocateTensors()

        // save the output of spectogram.
        var spectogram : FloatBuffer = FloatBuffer.allocate(50000 * 7)

        // Only output 0 is collected; TF Lite writes into the buffer and advances its position, so
        // position() afterwards is the number of floats produced, up to the fixed capacity.
        val outputs: MutableMap<Int, Any> = mutableMapOf<Int, Any>()
        outputs.put(0, spectogram)

        // The order must match the model's input indices: the id row batched as [1, n], a single
        // zero int, the caller's speed, then two constant 1.0 values.
        val inputs = arrayOf<Any>(
            arrayOf(textIds),
            arrayOf(IntArray(1)),
            floatArrayOf(speed),
            floatArrayOf(1.0f),
            floatArrayOf(1.0f)
        )
        fastSpeech2.runForMultipleInputsOutputs(inputs, outputs)

        val numMels: Int = fastSpeech2.getOutputTensor(0).shape()[2]
        // The flat output is reshaped using the mel dimension from the output tensor's shape; for
        // example 800 floats with 80 mels gives [1, 10, 80].
        val mel = intArrayOf(1, spectogram.position() / numMels, numMels)
        val tensorSpectogram = TensorBuffer.createFixedSize(mel, DataType.FLOAT32)
        val tmpSpectogram = FloatArray(spectogram.position())
        spectogram.rewind()
        spectogram[tmpSpectogram]
        tensorSpectogram.loadArray(tmpSpectogram)
        return tensorSpectogram
    }

    /**
     * This function will make float[] Audio Wave through MB.MelGan model.
     *
     * @param melSpectogram The TF Lite TensorBuffer which includes a Mel-Spectogram
     * @return The WAV data as a float array.
     */
    private fun getAudio(melSpectogram: TensorBuffer): FloatArray {
        val melGan = mMBMelGan!!
        // The vocoder input takes the spectrogram's exact shape, so each sentence's length resizes
        // it again.
        melGan.resizeInput(0, melSpectogram.getShape())
        melGan.allocateTensors()

        // save the output of wave-float, sized from the output shape that allocateTensors set.
        val waveBuffer = FloatBuffer.allocate(melGan.getOutputTensor(0).shape().fold(1) { a, b -> a * b })

        val prevTime = System.currentTimeMillis()
        melGan.run(melSpectogram.getBuffer(), waveBuffer)
        LogUtil.d("time cost: ${System.currentTimeMillis() - prevTime}")

        // As with the spectrogram, the position after run gives the sample count, and the rewind
        // lets the copy start at the first sample.
        val audioWave = FloatArray(waveBuffer.position())
        waveBuffer.rewind()
        waveBuffer.get(audioWave)

        return audioWave
    }
}
