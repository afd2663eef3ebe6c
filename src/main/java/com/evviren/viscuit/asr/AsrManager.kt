/*
 * Connects the configured speech recognizer to the app's event bus. init subscribes to three bus
 * events. The model-prepared event builds and creates the recognizer, and the start and cancel
 * events drive listening. Recognizer callbacks come back through the listener methods. Most of
 * them become ASR_STATE_CHANGED bundles, and a final result becomes STT_MESSAGE_SET followed by
 * SPEECH_RECOGNIZED. mAsr is the shared state: it is null until the model-prepared event, so any
 * start or cancel before then only emits an ASR_IS_NULL error. Each listening session gets a fresh
 * message id stored in StatesDataStore, and cancel reads that id back.
 */
package com.evviren.viscuit.asr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.asr.android.AndroidSpeechRecognizer
import com.evviren.viscuit.asr.google.GoogleCloudSpeechRecognizer
import com.evviren.viscuit.asr.wav2vec2.Wav2Vec2SpeechRecognizer
import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.core.StatesDataStore
import com.evviren.viscuit.util.Guid
import com.evviren.viscuit.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AsrManager(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : ManagerInterface, ViscuitRecognitionListener {
    /**
     * Assigned only in the DEEPLEARNING_MODEL_PREPARED handler, once each time that event is
     * handled, and destroyed in release.
     */
    internal var mAsr : ViscuitSpeechRecognizer? = null

    /** Begin ManagerInterface */
    override fun init() {
        LogUtil.d("init")

        initEventFlow()
    }

    override fun start() {
        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")

        // The ?. turns release into a no-op while no recognizer has been created.
        mAsr?.destroy()
    }
    /** End ManagerInterface */

    /** Creates and returns an ASR instance according to ASR Type configuration. */
    internal fun createAsr(): ViscuitSpeechRecognizer? {
        // An unrecognized type string only logs an error and returns null. mAsr then stays null,
        // so later start and cancel requests report ASR_IS_NULL.
        val asrType = ViscuitConfig.getAsrType(ViscuitModule.getViscuitConfigType())
        LogUtil.d("createAsr:type=${asrType}")
        when (asrType) {
            ViscuitConfig.ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO -> return Wav2Vec2SpeechRecognizer(context, this)
            ViscuitConfig.ASR_GOOGLE_CLOUD_SPEECH_RECOGNIZER -> return GoogleCloudSpeechRecognizer(context, this)
            ViscuitConfig.ASR_ANDROID_SPEECH_RECOGNIZER -> return AndroidSpeechRecognizer(context, this)
            else -> LogUtil.e("failed to create viscuit speech recognizer instance:type=${asrType}")
        }

        return null
    }

    /** Begin ViscuitRecognitionListener */
    override fun onSpeechRecognizerReady() {
        // The message id is empty because no listening session exists yet. INITIALIZED is reported
        // only when isAvailable returns true; otherwise an ASR_IS_NOT_AVAILABLE error is emitted.
        if (mAsr == null) {
            LogUtil.w("ASR instance is null.")
            emitError("", ViscuitError.ASR_IS_NULL)
        }
        else {
            if (mAsr?.isAvailable() == true) {
                LogUtil.w("Speech Recognition INITIALIZED.")
                emitState("", AsrState.INITIALIZED)
            }
            else {
                LogUtil.w("Speech Recognition is not available.")
                emitError("", ViscuitError.ASR_IS_NOT_AVAILABLE)
            }
        }
    }

    override fun onReadyForSpeech(messageId: String, params: Bundle?) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId}")

        // LISTENING_STARTED carries the id that startSpeechListening passed to the recognizer.
        emitState(messageId, AsrState.LISTENING_STARTED)
    }

    override fun onBeginningOfSpeech(messageId: String) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId}")
    }

    override fun onRmsChanged(messageId: String, rmsdB: Float) {
    }

    override fun onBufferReceived(messageId: String, buffer: ByteArray?) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId}")
    }

    override fun onEndOfSpeech(messageId: String) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId}")
        // LISTENING_FINISHED only marks the end of audio; the text arrives later through
        // onResults.
        emitState(messageId, AsrState.LISTENING_FINISHED)
    }

    override fun onError(messageId: String, error: ViscuitError) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId},error=${error}")
        emitError(messageId, error)
    }

    override fun onResults(messageId: String, results: Bundle?) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId}")

        // Only the first entry of the list is forwarded. A null or empty list emits nothing at
        // all, while an empty first string emits ASR_IS_NULL with an empty id.
        var recognizedText = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        if (!recognizedText.isNullOrEmpty()) {
            LogUtil.d("ViscuitRecognitionListener:recognizedText=${recognizedText}")
            var dataBundle = Bundle().apply {
                putString("message-id", messageId)
                putString("stt", recognizedText[0])
            }

            if (recognizedText[0].isNotEmpty()) {
                // Both events are emitted in one coroutine, so STT_MESSAGE_SET always goes out
                // before SPEECH_RECOGNIZED. Both use the same bundle with the keys message-id and
                // stt.
                coroutineScope.launch {
                    ViscuitEventBus.get().apply {
                        emitEvent(ViscuitEvent.STT_MESSAGE_SET, dataBundle)
                        emitEvent(ViscuitEvent.SPEECH_RECOGNIZED, dataBundle)
                    }
                }
            }
            else
                emitError("", ViscuitError.ASR_IS_NULL)
        }
    }

    override fun onPartialResults(messageId: String, partialResults: Bundle?) {
        // Partial text is only logged and never sent to the bus.
        val partialRecognizedText = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        if (!partialRecognizedText.isNullOrEmpty()) {
            if (partialRecognizedText[0].isNotEmpty()) {
                LogUtil.d("partialRecognizedText=${partialRecognizedText},message id=${messageId}")
            }
        }
    }

    override fun onEvent(messageId: String, eventType: Int, params: Bundle?) {
        LogUtil.d("ViscuitRecognitionListener:message id=${messageId},eventType=${eventType}")
    }
    /** End ViscuitRecognitionListener */

    private fun initEventFlow() {
        // Each subscription runs in its own launch, one per event.
        coroutineScope.launch {
            ViscuitEventBus.get().apply {
                subscribeEvent(ViscuitEvent.START_SPEECH_LISTENING) {
                    startSpeechListening()
                }
            }
        }

        coroutineScope.launch {
            ViscuitEventBus.get().apply {
                subscribeEvent(ViscuitEvent.CANCEL_SPEECH_LISTENING) {
                    cancelSpeechListening()
                }
            }
        }

        coroutineScope.launch {
            ViscuitEventBus.get().apply {
                subscribeEvent(ViscuitEvent.DEEPLEARNING_MODEL_PREPARED) {
                    // If createAsr returns null, create is skipped and mAsr stays null.
                    mAsr = createAsr()
                    mAsr?.create()
                }
            }
        }
    }

    /** Starts listening for a user speech */
    internal fun startSpeechListening() {
        if (mAsr == null) {
            emitError("", ViscuitError.ASR_IS_NULL)
        }
        else {
            // The new id is stored before the permission check. So even a refused start becomes
            // the activated id, and its error carries that id.
            val messageId = Guid.make()
            LogUtil.d("new message id=${messageId}")
            StatesDataStore.get().setMessageId(messageId)

            val isPermissionChecked = checkAudioRecordingPermission()
            LogUtil.d("audio recording permission=${isPermissionChecked}")

            // Permission is checked on every start. Without RECORD_AUDIO no listening begins, and
            // NO_AUDIO_RECORDING_PERMISSION is reported under the new id.
            if (isPermissionChecked)
                mAsr?.startListening(messageId)
            else {
                LogUtil.w("No audio recording permission.")
                emitError(messageId, ViscuitError.NO_AUDIO_RECORDING_PERMISSION)
            }
        }
    }

    /** Cancels current speech recognition operation using message id */
    internal fun cancelSpeechListening() {
        if (null == mAsr) {
            emitError("", ViscuitError.ASR_IS_NULL)
        }
        else {
            // Stops the session whose id StatesDataStore reports. A blank id means nothing is
            // active, so it is only logged.
            val activatedMessageId = StatesDataStore.get().activatedMessageId()
            if (activatedMessageId.isNotBlank()) {
                mAsr?.stopListening(activatedMessageId)
            }else
                LogUtil.d("ASR is not activated")
        }
    }

    /**
     * Emission happens in a launched coroutine, so callers, including recognizer callbacks, return
     * without waiting for the bus.
     */
    private fun emitState(messageId: String, state: AsrState) {
        val stateBundle = Bundle().apply {
            putString("message-id", messageId)
            putSerializable("state",  state)
        }

        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.ASR_STATE_CHANGED, stateBundle)
        }
    }

    /**
     * Errors travel on the same ASR_STATE_CHANGED event as normal states, with state set to ERROR
     * and an extra error key. Listeners therefore tell them apart by the state value.
     */
    private fun emitError(messageId: String, error: ViscuitError) {
        val stateBundle = Bundle().apply {
            putString("message-id", messageId)
            putSerializable("state",  AsrState.ERROR)
            putSerializable("error", error)
        }

        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.ASR_STATE_CHANGED, stateBundle)
        }
    }

    private fun checkAudioRecordingPermission(): Boolean {
        // Returns true only when RECORD_AUDIO is granted to the context at the moment of the call.
        return ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
}
