/*
 * Tracks whether the ASR and NLP modules are ready by listening to events on ViscuitEventBus, and
 * passes the speech flow's progress on to one ViscuitEventListener. init subscribes the handlers.
 * An ASR INITIALIZED state and an NLP_MODULE_READY event each set a flag, and once both are set,
 * checkViscuitReady marks the flow ready and emits START_WUW_LISTENING. After that, processWakeup
 * and startSpeechListening emit START_SPEECH_LISTENING. ASR states, STT text, NLP results and
 * errors then come back through the subscriptions and go to the listener. If no listener is set
 * yet, those callbacks are only logged as warnings.
 */
package com.evviren.viscuit.core

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.asr.AsrState
import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * FlowManager is responsible for managing the Viscuit flow.
 * This class handles event subscriptions, state transitions, and coordinates communication
 * between different modules such as ASR (Automatic Speech Recognition) and NLP (Natural Language Processing).
 *
 * @property context The Android context
 * @property coroutineScope CoroutineScope for managing asynchronous operations
 */
internal class FlowManager (private val context: Context,
                            private val coroutineScope: CoroutineScope) : ManagerInterface {
    private val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the shown handlers set these flags. The two module flags only ever become true, and
     * checkViscuitReady derives mViscuitReady from them.
     */
    private var mViscuitNlpReady = false
    private var mViscuitAsrReady = false
    private var mViscuitReady = false
    private var mViscuitEventListener: ViscuitEventListener? = null

    override fun init() {
        LogUtil.d("init")

        initEventFlow()
    }

    override fun start() {
        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")
        // Passing null removes every pending callback and message on the main handler. The bus
        // subscriptions launched in initEventFlow are not cancelled here.
        mMainHandler.removeCallbacksAndMessages(null)
    }

    private fun initEventFlow() {
        // Each subscription is launched in its own coroutine in coroutineScope. Each handler casts
        // its payload, so an event that carries a different type throws ClassCastException.
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.ASR_STATE_CHANGED) { asrStateChanged(it as Bundle) }
        }
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.NLP_MODULE_READY) { nlpModuleReady() }
        }
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.STT_MESSAGE_SET) { sttMessageSet(it as Bundle) }
        }
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.NLP_ANALYZED) { nlpAnalyzed(it as String) }
        }
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.NLP_ERROR_OCCURRED) { nlpErrorOccurred(it as Bundle) }
        }
    }

    /**
     * Sets the event listener for Viscuit events
     *
     * @param viscuitEventListener Listener to handle Viscuit events
     */
    fun setViscuitEventListener(viscuitEventListener: ViscuitEventListener) {
        mViscuitEventListener = viscuitEventListener
    }

    /**
     * Checks if Viscuit is fully initialized and ready for use
     * @return true if both ASR and NLP modules are ready
     */
    private fun isViscuitReady() : Boolean {
        return mViscuitReady
    }

    /**
     * Verifies if both ASR and NLP modules are ready
     * Updates the mViscuitReady state and starts the Viscuit process if ready
     */
    private fun checkViscuitReady() {
        LogUtil.d("checkViscuitReady : mViscuitAsrReady = $mViscuitAsrReady, " +
                "mViscuitNlpReady = $mViscuitNlpReady, mViscuitTtsReady = todo")

        // Both flags must be true. For example, if NLP becomes ready first, ASR is still false, so
        // this logs and waits. The later ASR INITIALIZED state completes the pair and starts
        // wake-up listening.
        if (mViscuitAsrReady && mViscuitNlpReady) {
            mViscuitReady = true
            startViscuitProcess()
        } else {
            LogUtil.d("wait for Viscuit Ready")
            mViscuitReady = false
        }
    }

    /**
     * Starts speech listening process if Viscuit is ready
     */
    fun processWakeup() {
        // Does nothing before the flow is ready. startSpeechListening instead reports
        // VISCUIT_NOT_READY in that case.
        if (isViscuitReady()) {
            startSpeechListening()
        }
    }

    fun nlpModuleReady() {
        LogUtil.d("nlpModuleReady: " + " mViscuitNlpReady")
        // This runs on every NLP_MODULE_READY event and does not check readiness first. A repeated
        // event after the flow is ready reaches checkViscuitReady again and emits
        // START_WUW_LISTENING again.
        mViscuitNlpReady = true
        checkViscuitReady()
    }

    /**
     * Handles Automatic Speech Recognition state changes
     *
     * @param stateBundle Bundle containing ASR state and related data
     */
    fun asrStateChanged(stateBundle : Bundle) {
        var messageId = stateBundle.getString("message-id", "")
        // The bundle must carry an AsrState under state, or the cast throws. A missing message-id
        // becomes an empty string.
        var newState = stateBundle.getSerializable("state") as AsrState

        LogUtil.d("message id=$messageId" + ",new state=" + newState)
        when(newState) {
            AsrState.INITIALIZED -> {
                mViscuitAsrReady = true
                // The guard means a repeated INITIALIZED state after readiness does not restart
                // wake-up listening.
                if (!isViscuitReady()) checkViscuitReady()
            }
            AsrState.LISTENING_STARTED -> mViscuitEventListener?.onListeningStarted()
            AsrState.LISTENING_FINISHED -> processListeningFinished(messageId)
            AsrState.ERROR -> {
                // A missing or non-ViscuitError value falls back to UNKNOWN_ERROR.
                var error = stateBundle.getSerializable("error") as? ViscuitError ?:ViscuitError.UNKNOWN_ERROR
                goToErrorState(messageId, error)
            }
            else -> {}
        }
    }

    /**
     * Handles STT message set event
     */
    fun sttMessageSet(dataBundle : Bundle) {
        var messageId = dataBundle.getString("message-id", "")
        var stt = dataBundle.getString("stt", "")

        LogUtil.d("message id=$messageId" + ",stt=" + stt)
        mViscuitEventListener?.onSttMessageUpdated(stt) ?: LogUtil.w("viscuit event listener is null")
        // onListeningFinished is also sent after every STT update. A listener may therefore
        // receive it both here and from the LISTENING_FINISHED state.
        processListeningFinished(messageId)
    }

    fun nlpErrorOccurred(bundle : Bundle) {
        var messageId = bundle.getString("message-id", "")
        // Unlike the ASR error path, there is no fallback here. The bundle must hold a
        // ViscuitError under error, or the cast throws.
        var error = bundle.getSerializable("error") as ViscuitError

        LogUtil.d("message id=$messageId" + ",error=" + error)
        goToErrorState(messageId, error)
    }

    fun nlpAnalyzed(result : String) {
        LogUtil.d("Analyzed NLP Result : $result")
        // The result string is passed on unchanged.
        mViscuitEventListener?.onNlpAnalyzed(result) ?: LogUtil.w("viscuit event listener is null")
    }

    /**
     * Initiates the Viscuit process by starting wake-up word listening
     */
    private fun startViscuitProcess() {
        startWuwListening()
    }

    /**
     * Handles completion of speech listening
     *
     * @param messageId Associated message identifier
     */
    private fun processListeningFinished(messageId: String) {
        LogUtil.d("processListeningFinished:message id=$messageId")
        // messageId is only logged; the listener receives no identifier.
        mViscuitEventListener?.onListeningFinished()
    }

    /**
     * Handles error state and notifies the event listener
     *
     * @param messageId Associated message identifier
     * @param error The specific error that occurred
     */
    private fun goToErrorState(messageId: String, error: ViscuitError) {
        LogUtil.d("goToErrorState:message id=$messageId" + ",error=" + error)
        mViscuitEventListener?.onErrorOccurred(error) ?: LogUtil.w("viscuit event listener is null")
    }

    /**
     * Initiates speech listening if Viscuit is ready
     * Otherwise triggers error state
     */
    fun startSpeechListening() {
        if (isViscuitReady()) {
            // Readiness is checked at call time, but the emit runs later in its own coroutine. So
            // this method returns before the event is delivered.
            coroutineScope.launch {
                ViscuitEventBus.get().emitEvent(ViscuitEvent.START_SPEECH_LISTENING)
            }
        } else {
            // Errors raised here carry an empty message id.
            goToErrorState("",ViscuitError.VISCUIT_NOT_READY)
        }
    }

    /**
     * Stops an ongoing speech recording session.
     * This function emits a CANCEL_SPEECH_LISTENING event to the event bus if Viscuit is ready.
     * If Viscuit is not ready, no action is taken.
     */
    fun stopSpeechListening() {
        if (isViscuitReady()) {
            coroutineScope.launch {
                ViscuitEventBus.get().emitEvent(ViscuitEvent.CANCEL_SPEECH_LISTENING)
            }
        }
    }

    /**
     * Triggers the Wake-Up word listening session after Viscuit is ready.
     */
    fun startWuwListening() {
        // startViscuitProcess calls this right after mViscuitReady is set, so the check passes on
        // that path. Outside calls made before readiness are ignored without any error or log.
        if (isViscuitReady()) {
            coroutineScope.launch {
                ViscuitEventBus.get().emitEvent(ViscuitEvent.START_WUW_LISTENING)
            }
        }
    }
}
