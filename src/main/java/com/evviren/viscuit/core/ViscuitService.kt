/*
 * Runs the voice pipeline as an Android foreground service that owns the flow, wakeup, ASR, NLP,
 * TTS and model managers, all built on the service's lifecycleScope. Managers are initialised once
 * in onCreate, started on every start command and released in onDestroy; a start command carrying
 * the stop action removes the notification and stops the service instead. Wakeup detector events
 * come back through a callback that reports state to the client's ViscuitEventListener and hands
 * detections to FlowManager. Clients bind in-process through ViscuitServiceBinder to get the
 * instance, then set the listener and drive listening and TTS through public methods that delegate
 * to the managers.
 */
package com.evviren.viscuit.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.evviren.viscuit.asr.AsrManager
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.nlp.CustomNlpManager
import com.evviren.viscuit.nlp.NlpManager
import com.evviren.viscuit.tts.TtsManager
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import com.evviren.viscuit.util.LogUtil
import com.evviren.viscuit.util.SystemUtil
import com.evviren.viscuit.wakeup.WakeupCallback
import com.evviren.viscuit.wakeup.WakeupManager
import com.evviren.viscuit.wakeup.WakeupState

class ViscuitService : LifecycleService() {
    companion object {
        val VISCUIT_NOTI_CHANNEL_ID = "viscuit_service_channel"
        const val ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE"
        const val ACTION_START_LISTENING = "ACTION_START_LISTENING"
        /**
         * Runs once when the class loads, before any instance exists, and loads the native library
         * only on ARM devices.
         */
        init {
            if (SystemUtil.isArmArch()) {
                System.loadLibrary("snowboy-detect-android")
            }
        }
    }

    /**
     * Each manager gets the service's lifecycleScope, so coroutines launched in it are cancelled
     * when the service lifecycle is destroyed; their init work is deferred to onCreate.
     */
    private val mFlowManager = FlowManager(this, lifecycleScope)
    private val mWakeupManager = WakeupManager(this, lifecycleScope)
    private val mAsrManager = AsrManager(this, lifecycleScope)
    private val mNlpManager = NlpManager(this, lifecycleScope)
    private val mTtsManager = TtsManager(this, lifecycleScope)
    private val mModelManager = ModelManager(this, lifecycleScope)
    /**
     * Null until setViscuitEventListener is called; until then, wakeup state changes are only
     * logged as warnings.
     */
    private var mViscuitEventListener: ViscuitEventListener? = null
    private val mBinder: ViscuitServiceBinder = ViscuitServiceBinder()

    /**
     * Set by the start path and cleared by the stop path of onStartCommand; it starts false for
     * each new instance.
     */
    private var mIsRunning: Boolean = false

    /**
     * Registered with WakeupManager in initTasks, so events only arrive after that point.
     */
    private val mWakeupCallback: WakeupCallback = object : WakeupCallback() {
        override fun onWakeupDetected() {
            LogUtil.d("onWakeupDetected")
            mViscuitEventListener?.also {
                it.onWakeupStateChanged(WakeupState.DETECTED)
            } ?: LogUtil.w("viscuit event listener is null")
            // Runs even when no listener is set, so wakeup handling in FlowManager doesn't depend
            // on a client being attached.
            mFlowManager.processWakeup()
        }

        override fun onWakeupDetectorStart() {
            mViscuitEventListener?.also {
                it.onWakeupStateChanged(WakeupState.RUNNING)
            } ?: LogUtil.w("viscuit event listener is null")
        }

        override fun onWakeupDetectorStop() {
            mViscuitEventListener?.also {
                it.onWakeupStateChanged(WakeupState.STOPPED)
            } ?: LogUtil.w("viscuit event listener is null")
        }
    }

    /**
     * Works only for in-process binding, because it hands back the service object itself.
     */
    inner class ViscuitServiceBinder: Binder() {
        fun getService(): ViscuitService = this@ViscuitService
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.d("onCreate")
        // Runs before any onStartCommand, so the managers are initialised before startTasks calls
        // them.
        initTasks()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.d("onDestroy")
        releaseTasks()

        // The channel is deleted after the managers are released, and startForegroundService
        // creates it again on the next start.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.deleteNotificationChannel(VISCUIT_NOTI_CHANNEL_ID)
    }

    /**
     * After stopSelf, the service is only destroyed once no clients remain bound.
     */
    private fun stopForegroundService() {
        LogUtil.d("stopForegroundService")

        // stop foreground service
        stopForeground(STOP_FOREGROUND_REMOVE)

        // stop self service
        stopSelf()
    }

    /**
     * The super call lets LifecycleService dispatch its lifecycle event before the binder is
     * returned.
     */
    override fun onBind(intent: Intent): IBinder {
        LogUtil.d("onBind")
        super.onBind(intent)
        return mBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        LogUtil.d("onUnbind")
        super.onUnbind(intent)
        // Returning false means onRebind is never called, so later clients go through onBind
        // again.
        return false
    }

    /**
     * @param flags
     * -
     * [.START_FLAG_RETRY]: This service was previously in the
     * process of being started, had no work to do, and was killed before
     * the process began, and then retried.
     * >
     * [.START_FLAG_REDELIVERY]: This service was previously in the
     * process of being started and crashed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call keeps LifecycleService's lifecycle events in step with the start.
        super.onStartCommand(intent, flags, startId)

        // A null intent, such as a sticky restart, falls back to the start action, and so does any
        // action other than stop.
        val action = intent?.action?: ACTION_START_FOREGROUND_SERVICE
        LogUtil.d("onStartCommand,intent=$intent,action=$action")
        return when (action) {
            ACTION_STOP_FOREGROUND_SERVICE -> {
                LogUtil.d("ACTION_STOP_FOREGROUND_SERVICE")
                // If the service was started with Context.startForegroundService but isn't running
                // yet, startForeground is still called before stopping.
                if (!isServiceRunning()) {
                    startForegroundService()
                }
                stopForegroundService()
                serviceStopped()

                // The system doesn't recreate the service after it stops itself.
                Service.START_NOT_STICKY
            }
            else -> {
                LogUtil.d("else:ACTION_START_FOREGROUND_SERVICE")
                startForegroundService()
                startTasks()
                serviceStarted()

                // Each start command calls startTasks again without checking mIsRunning;
                // START_STICKY makes the system recreate the service with a null intent, which
                // goes back to this branch.
                Service.START_STICKY
            }
        }
    }

    /**
     * Start foreground service and create a notification for the service.
     * The notification must be shown when the foreground service starts.
     */
    private fun startForegroundService() {
        LogUtil.d("startForegroundService")
        val notificationIntent = Intent(this, this::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Creating a channel whose ID already exists doesn't add a second one, so this runs on
        // every start.
        val channel = NotificationChannel(
            VISCUIT_NOTI_CHANNEL_ID, "Viscuit Library", NotificationManager.IMPORTANCE_MIN
        )
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Create notification
        val notification = NotificationCompat.Builder(this, VISCUIT_NOTI_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentTitle(ViscuitModule.notificationTitle)
            .setContentText(ViscuitModule.notificationMessage)
            .setContentIntent(pendingIntent)
            .build()

        // The notification ID must be non-zero for startForeground to accept it.
        startForeground(1, notification)
    }

    private fun initTasks() {
        LogUtil.d("initTasks")
        mFlowManager.init()
        mAsrManager.init()
        mNlpManager.init()
        mTtsManager.init()
        mWakeupManager.init()
        // The callback is set only after WakeupManager.init has run.
        mWakeupManager.setEventCallback(mWakeupCallback)
        mModelManager.init()
    }

    /**
     * Managers are started in this order, with FlowManager first.
     */
    private fun startTasks() {
        LogUtil.d("startTasks")
        mFlowManager.start()
        mWakeupManager.start()
        mNlpManager.start()
        mAsrManager.start()
        mTtsManager.start()
        mModelManager.start()
    }

    /**
     * Managers are released in their own order, which is not the reverse of startTasks.
     */
    private fun releaseTasks() {
        LogUtil.d("releaseTasks")
        mFlowManager.release()
        mWakeupManager.release()
        mAsrManager.release()
        mNlpManager.release()
        mTtsManager.release()
        mModelManager.release()
    }

    fun startSpeechListening() {
        LogUtil.d("startListening")
        mFlowManager.startSpeechListening()
    }

    fun stopSpeechListening() {
        mFlowManager.stopSpeechListening()
    }

    fun startWuwListening() {
        mFlowManager.startWuwListening()
    }

    /**
     * Stored in the shared ViscuitModule object, not in this instance, so it outlives the service.
     */
    fun setCustomNlpManager(customNlpManager: CustomNlpManager) {
        ViscuitModule.setCustomNlpManager(customNlpManager)
    }
    /**
     * Replaces any earlier listener, both here and in FlowManager.
     */
    fun setViscuitEventListener(viscuitEventListener: ViscuitEventListener) {
        LogUtil.d("setViscuitEventListener")
        mViscuitEventListener = viscuitEventListener
        mFlowManager.setViscuitEventListener(viscuitEventListener)
    }

    private fun serviceStarted() {
        mIsRunning = true
    }

    private fun serviceStopped() {
        mIsRunning = false
    }

    private fun isServiceRunning(): Boolean {
        return mIsRunning
    }

    /**
     * The listener is passed through to TtsManager.
     */
    fun requestTts(ttsText: String, viscuitTtsResponseListener: ViscuitTtsResponseListener) {
        mTtsManager.request(ttsText, viscuitTtsResponseListener)
    }
}
