/*
 * Records a fixed four-second clip from the microphone, transcribes it on the device with a
 * TorchScript Lite model, and reports the text to a ViscuitRecognitionListener. create() loads a
 * sentence dictionary and the model in the background, and startListening() then starts a capture
 * thread that runs run() plus a one-second timer thread. After capture, the wav2vec text is looked
 * up in the dictionary; a hit returns its stored Whisper sentence at once. A miss returns the raw
 * wav2vec text and uploads the audio to a Whisper service, whose reply is stored in the dictionary
 * for later lookups.
 */
package com.evviren.viscuit.asr.wav2vec2

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.speech.SpeechRecognizer

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.konovalov.vad.Vad
import com.konovalov.vad.VadConfig
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.asr.ViscuitRecognitionListener
import com.evviren.viscuit.asr.ViscuitSpeechRecognizer
import com.evviren.viscuit.asr.embedded.wav2vec2.Vocab
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.retrofit.RetrofitObject
import com.evviren.viscuit.retrofit.RetrofitWhisperApi
import com.evviren.viscuit.util.LogUtil

import java.nio.FloatBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.pytorch.IValue
import org.pytorch.LiteModuleLoader
import org.pytorch.Module
import org.pytorch.Tensor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts both as the recognizer and as the Runnable started on a new thread for each startListening
 * call.
 */
class Wav2Vec2SpeechRecognizer(
    private val context: Context,
    private val recognitionListener: ViscuitRecognitionListener
) : ViscuitSpeechRecognizer, Runnable {


    private val whisperApiService: RetrofitWhisperApi = RetrofitObject.retrofitWhisperApiService()
    /**
     * Maps whitespace-free wav2vec text to Whisper sentences; filled only by requestWhisperAsr
     * responses and read in run().
     */
    private val sentenceDictionary = SentenceDictionary()
    /**
     * Moves UNLOADED to LOADING in loadModel and to LOADED once the module is ready; isAvailable
     * reports true only in the last state.
     */
    private var mModelLoadState = MODEL_LOAD_STATE_UNLOADED
    /**
     * Set in run(); cleared to null by stopTimerThread, after which the capture loop ends, and
     * run() stops and releases its recorder and exits.
     */
    private var mRecord: AudioRecord? = null

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private var mModule: Module? = null
    /**
     * Tags every listener callback, so callbacks fired during a session use the id passed to the
     * latest startListening.
     */
    private var mMessageId: String = ""

    private val DEFAULT_SAMPLE_RATE = VadConfig.SampleRate.SAMPLE_RATE_16K
    private val DEFAULT_FRAME_SIZE = VadConfig.FrameSize.FRAME_SIZE_160
    private val DEFAULT_MODE = VadConfig.Mode.VERY_AGGRESSIVE
    private val DEFAULT_SILENCE_DURATION = 300
    private val DEFAULT_VOICE_DURATION = 300

    /**
     * Holds INIT, SPEECH_DETECTED or SPEECH_FINISHED; posted from the capture thread, so observers
     * see it on the main thread.
     */
    val mVadState: MutableLiveData<Int> = MutableLiveData(VAD_STATE_INIT)
    /**
     * 16 kHz with 160-sample frames matches SAMPLE_RATE, so recorded buffers can be passed to mVad
     * without resampling.
     */
    private var vadConfig = VadConfig.newBuilder().setSampleRate(DEFAULT_SAMPLE_RATE)
        .setFrameSize(DEFAULT_FRAME_SIZE).setMode(DEFAULT_MODE)
        .setSilenceDurationMillis(DEFAULT_SILENCE_DURATION)
        .setVoiceDurationMillis(DEFAULT_VOICE_DURATION).build()
    private val mVad: Vad = Vad(vadConfig)
    /**
     * Counts consecutive non-speech VAD results after speech began; any speech result resets it to
     * 0.
     */
    private var mNoiseCount = 0

    private var mTimerThread: HandlerThread? = null
    private var mTimerHandler: Handler? = null
    /**
     * Seconds counter starting at 1; each timer tick adds one, so after three ticks it reads 4,
     * and stopTimerThread resets it.
     */
    private var mStart = 1

    // Ticks once per second while listening and counts elapsed seconds
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            // Reposting first keeps the one-second cadence until the HandlerThread's looper is
            // quit.
            mTimerHandler!!.postDelayed(this, 1000)
            mStart++
            LogUtil.d("mStart = $mStart")
            if (AUDIO_LEN_IN_SECOND - mStart < 0) {
            }
        }
    }

    /**
     * Must run before startListening, since recognition needs the dictionary and a loaded module.
     */
    override fun create() {
        LogUtil.d("create")
        sentenceDictionary.init()
        loadModel()

    }

    /**
     * Stops the timer, closes the dictionary, then releases the native module once no forward
     * call runs, and drops it so that a later create() loads it again.
     */
    override fun destroy() {
        LogUtil.d("destroy")
        stopListening("")
        sentenceDictionary.close()
        synchronized(this) {
            mModule?.destroy()
            mModule = null
        }
    }

    override fun isAvailable(): Boolean {
        LogUtil.d("mModelLoadState=$mModelLoadState")
        return (mModelLoadState == MODEL_LOAD_STATE_LOADED)
    }

    override fun startListening(messageId: String) {
        // A session still running is stopped first, with its timer.
        stopTimerThread()
        mMessageId = messageId

        // A fresh HandlerThread per session, started before the capture so that run() can stop
        // it; stopTimerThread quits and joins it.
        mTimerThread = HandlerThread("Timer")
        mTimerThread?.start()
        mTimerHandler = Handler(mTimerThread!!.looper)
        mTimerHandler?.postDelayed(mRunnable, 1000)

        // Capture and inference run on this thread via run(), keeping the caller unblocked.
        val thread = Thread(this)
        thread.start()
    }

    /**
     * Ignores messageId; only the timer is stopped and mRecord cleared, which ends an ongoing
     * capture loop.
     */
    override fun stopListening(messageId: String) {
        stopTimerThread()
    }

    private fun sendListenerRecognizerReady() {
        recognitionListener.onSpeechRecognizerReady()
    }

    private fun sendListenerReadyForSpeech() {
        val bundle = Bundle()
        recognitionListener.onReadyForSpeech(mMessageId, bundle)
    }

    private fun sendListenerBeginningOfSpeech() {
        recognitionListener.onBeginningOfSpeech(mMessageId)
    }

    private fun sendListenerError(error: ViscuitError) {
        recognitionListener.onError(mMessageId, error)
    }

    private fun sendListenerRmsChanged(rmsdB: Float) {
        recognitionListener.onRmsChanged(mMessageId, rmsdB)
    }

    private fun sendListenerResults(results: Bundle) {
        recognitionListener.onResults(mMessageId, results)
    }

    private fun sendListenerEndOfSpeech() {
        recognitionListener.onEndOfSpeech(mMessageId)
    }

    private fun loadModel() {
        mModelLoadState = MODEL_LOAD_STATE_LOADING
        LogUtil.d("<loadModel>")
        // Runs on Dispatchers.Default, so onSpeechRecognizerReady arrives on a background thread.
        coroutineScope.launch {
            LogUtil.d("loadModel: Start")
            if (mModule == null) {
                val dir =
                    context.getExternalFilesDir(null)
                val path = dir?.absolutePath
                LogUtil.d("loadModel: getPath")
                val viscuitConfigType = ViscuitModule.getViscuitConfigType()
                // Loads <external files dir>/wav2vec2/<model name chosen by the config type>.
                mModule = LiteModuleLoader.load(
                    path + "/" + ViscuitConfig.ASR_MODEL_DIR + "/" +
                            ViscuitConfig.getAsrModelName(viscuitConfigType)
                )

                LogUtil.d("loadModel: Module Ready")
                // State is set before notifying, so a listener calling isAvailable in the callback
                // sees true.
                mModelLoadState = MODEL_LOAD_STATE_LOADED
                sendListenerRecognizerReady()
            }
        }
    }

    /**
     * Expects at least RECORDING_LENGTH samples; with mModule null (destroyed) it returns an empty
     * string.
     */
    private fun recognizeAsr(floatInputBuffer: FloatArray): String {
        val wav2vecInput = FloatArray(RECORDING_LENGTH)
        for (i in 0 until RECORDING_LENGTH) {
            wav2vecInput[i] = floatInputBuffer[i]
        }
        LogUtil.d("wav2vecInput size=" + wav2vecInput.size)
        val inTensorBuffer: FloatBuffer = Tensor.allocateFloatBuffer(RECORDING_LENGTH)
        for (s in wav2vecInput) {
            inTensorBuffer.put(s)
        }
        // Shape [1, 64000]: one batch row of four seconds at 16 kHz.
        val inTensor = Tensor.fromBlob(inTensorBuffer, longArrayOf(1, RECORDING_LENGTH.toLong()))
        LogUtil.d("inTensor =" + inTensor)

        // destroy() waits for a running forward call before it frees the module.
        val result = synchronized(this) { mModule?.forward(IValue.from(inTensor)) }
        LogUtil.i("result: ${result?.toTensor()}")
        val tensor = result?.toTensor() ?: return ""
        // The output tensor is read as int64 token ids; the string built next only feeds the log.
        val predict = tensor.dataAsLongArray
        var data = ""
        for (ele in predict) {
            data += "$ele, "
        }
        LogUtil.i("data = $data")
        // The ids are turned into text by Vocab.tokenizeDecode.
        return Vocab.tokenizeDecode(predict)
    }

    @SuppressLint("MissingPermission")
    override fun run() {
        // The buffer is sized in bytes; 16-bit mono gives bufferSize / 2 shorts per read.
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        mRecord = record


        // On failure the recorder is released, the timer stopped and ASR_ERROR_AUDIO reported.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            LogUtil.e("Audio Record can't initialize!")
            record.release()
            stopTimerThread()
            sendListenerError(ViscuitError.ASR_ERROR_AUDIO)
            return
        }

        // Both are sent before recording starts, since capture is fixed-length rather than
        // triggered by speech.
        sendListenerReadyForSpeech()
        sendListenerBeginningOfSpeech()
        //record start
        record.startRecording()
        mVadState.postValue(VAD_STATE_INIT)

        var shortsRead: Long = 0
        var recordingOffset = 0
        val audioBuffer = ShortArray(bufferSize / 2)
        // 64000 plus 1000 spare slots; the last read is cut at RECORDING_LENGTH, so the spare
        // slots stay zero.
        val recordingBuffer = ShortArray(RECORDING_LENGTH + 1000)
        // Reads 64000 shorts, four seconds of audio, unless stopListening clears mRecord first.
        while (shortsRead < RECORDING_LENGTH && mRecord === record) {
            val numberOfShort = record.read(audioBuffer, 0, minOf(audioBuffer.size, RECORDING_LENGTH - recordingOffset))
            shortsRead += numberOfShort.toLong()
            System.arraycopy(audioBuffer, 0, recordingBuffer, recordingOffset, numberOfShort)
            recordingOffset += numberOfShort
        }

        //record stop
        record.stop()
        record.release()
        // A stopped session ends here, with no result.
        if (shortsRead < RECORDING_LENGTH) return
        // Stops the timer and sets mRecord to null after release.
        stopTimerThread()
        sendListenerEndOfSpeech()
        if (mVad != null) {
            mVad.stop()
        }

        val nowTime = System.currentTimeMillis()
        val floatInputBuffer =
            FloatArray(RECORDING_LENGTH)

        // We need to feed in float values between -1.0 and 1.0, so divide the
        // signed 16-bit inputs.
        for (i in 0 until RECORDING_LENGTH) {
            // Scales signed 16-bit samples into about -1..1; for example 16384 / 32767 ≈ 0.5.
            floatInputBuffer[i] = recordingBuffer[i].toFloat() / Short.MAX_VALUE
        }

        val result = recognizeAsr(floatInputBuffer)
        var whisperResultSentence = if (result.isNotBlank() && result.isNotEmpty()) {
            // Whitespace is removed so the key matches the form stored by requestWhisperAsr.
            val findSentence = sentenceDictionary.findSentence(result.replace("\\s".toRegex(), ""))
            findSentence?.whisperSentence
        } else {
            null
        }

        val resultList: ArrayList<String> = ArrayList()
        // On a miss the wav2vec text is returned now, and the Whisper reply only helps later
        // sessions.
        if (whisperResultSentence == null) {
            resultList.add(result)
            // Sends the whole 65000-sample buffer, including any unused spare slots.
            requestWhisperAsr(result.replace("\\s".toRegex(), ""), recordingBuffer)
        } else {
            resultList.add(whisperResultSentence)
        }
        val bundle = Bundle()
        bundle.putStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION,
            resultList
        )
        sendListenerResults(bundle)
    }

    private fun requestWhisperAsr(
        wav2vecSentence: String,
        buffer: ShortArray
    ) {
        val audioByteArray = convertShortArrayToByteArray(buffer)
        val fileBody = audioByteArray.toRequestBody("audio/*".toMediaTypeOrNull())
        val fileName = "speech"
        // The form field and the file name are both "speech".
        val requestBody = MultipartBody.Part.createFormData("speech", fileName, fileBody)

        val call = whisperApiService.requestWhisperAsr(requestBody)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                LogUtil.d("Received onResponse : $response")
                // A response with no body is dropped without caching.
                val responseJson = response.body()?.asJsonObject ?: return
                // Blank wav2vec text is never cached; otherwise the "transcription" field becomes
                // the cached sentence.
                if (wav2vecSentence.isNotBlank()) {
                    val sentenceItem = SentenceItem()
                    sentenceItem.wav2VecSentence = wav2vecSentence
                    sentenceItem.whisperSentence = responseJson.get("transcription").asString

                    sentenceDictionary.addSentence(sentenceItem)
                    LogUtil.d("Add Sentence Item [$sentenceItem]")
                }

            }

            // Failures are only logged, and the listener already received the wav2vec result.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                LogUtil.d("Received onFailure : $t")
            }
        })
    }

    // Little-endian 16-bit PCM bytes
    private fun convertShortArrayToByteArray(data: ShortArray): ByteArray {
        val resultData = ByteArray(data.size * 2)
        var c = 0
        for (i in data.indices) {
            // Low byte first, then high byte; for example -2 (0xFFFE) becomes 0xFE, 0xFF.
            resultData[c++] = (data[i].toInt() and 0xff).toByte()
            resultData[c++] = (data[i].toInt() ushr 8 and 0xff).toByte()
        }
        return resultData
    }

    /**
     * Returns true once speech has been seen and then more than five consecutive non-speech
     * results arrive.
     */
    private fun detectSpeechVad(buffer: ShortArray): Boolean {
        var isSpeechFinished = false
        mVad.start()
        val isSpeech = mVad.isSpeech(buffer)
        LogUtil.d("VAD onSpeechDetected? $isSpeech")
        if (isSpeech) {
            // Compares against mVadState.value, which reflects a postValue only after the main
            // thread applies it.
            if (mVadState.value == VAD_STATE_INIT) {
                mVadState.postValue(VAD_STATE_SPEECH_DETECTED)
            }
            mNoiseCount = 0
        } else {
            if (mVadState.value == VAD_STATE_SPEECH_DETECTED) {
                // A sixth consecutive silent buffer after detected speech posts SPEECH_FINISHED.
                mNoiseCount++
                if (mNoiseCount > 5) {
                    mVadState.postValue(VAD_STATE_SPEECH_FINISHED)
                    isSpeechFinished = true
                }
            }
        }
        mVad.stop()
        return isSpeechFinished
    }

    private fun stopTimerThread() {
        LogUtil.d("stopTimerThread")
        if (mTimerThread != null) {
            // Quitting the looper ends mRunnable's reposting, and join then waits for the thread
            // to exit.
            mTimerThread!!.quit()
        }

        mRecord = null

        try {
            if (mTimerThread != null) {
                mTimerThread!!.join()
            }
            mTimerThread = null
            mTimerHandler = null
            // If join is interrupted, these resets are skipped and the old thread and handler stay
            // referenced.
            mStart = 1
            LogUtil.d("stop complete")
        } catch (e: InterruptedException) {
            LogUtil.e("Error on stopping background thread $e")
        }
    }

    companion object {
        const val MODEL_LOAD_STATE_UNLOADED = 0
        const val MODEL_LOAD_STATE_LOADING = 1
        const val MODEL_LOAD_STATE_LOADED = 2
        private val AUDIO_LEN_IN_SECOND = 4
        private val SAMPLE_RATE = 16000
        /**
         * 16000 × 4 = 64000 samples, the capture length and the model input width.
         */
        val RECORDING_LENGTH = SAMPLE_RATE * AUDIO_LEN_IN_SECOND
        const val VAD_STATE_INIT = 0
        const val VAD_STATE_SPEECH_DETECTED = 1
        const val VAD_STATE_SPEECH_FINISHED = 2
    }
}
