/*
 * Picks a wake-word detector engine from configuration, copies its asset files, and starts or
 * stops detection when listening events arrive on the event bus. init subscribes to the events and
 * copies assets, and setEventCallback must then run before any event arrives, since it creates the
 * lateinit detector that start, stop, release and the recording callback all use. mWakeupStarted
 * is shared by the event handlers and the audio recording callback, which runs detection again
 * once the recording client is no longer silenced.
 */
package com.evviren.viscuit.wakeup

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Bundle
import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.util.AssetUtil
import com.evviren.viscuit.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WakeupManager(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : ManagerInterface {
    private lateinit var mWakeupDetector :WakeupDetector

    /**
     * True from a START_WUW_LISTENING event until a START_SPEECH_LISTENING event or a new
     * setEventCallback call, and the recording callback only runs detection while it is true.
     */
    private var mWakeupStarted = false

    private val mAudioRecordingCallback = object: AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            super.onRecordingConfigChanged(configs)

            configs.forEachIndexed { index, config ->
                LogUtil.d("onRecordingConfigChanged:config[$index],audioSource=${config.audioSource},clientAudioSource=${config.clientAudioSource},isClientSilenced=${config.isClientSilenced}")
                // Configurations whose actual audio source differs from the source the client
                // asked for are skipped.
                if(config.audioSource == config.clientAudioSource) {
                    val recordable = !config.isClientSilenced
                    val bundle = Bundle().apply {
                        putBoolean("recordable", recordable)
                    }
                    // For example, if the client is unsilenced after wake-word listening has
                    // started, detection is run again. If it is still silenced, or listening is
                    // stopped, nothing is run.
                    if(recordable && mWakeupStarted) {
                        LogUtil.d("executeWweDetect")
                        mWakeupDetector.executeWweDetect()
                    } else {
                        LogUtil.d("No executeWweDetect ${recordable}, ${mWakeupStarted}")
                    }
                }
            }
        }

    }


    override fun init() {
        LogUtil.d("init")
        initEventFlow()
        // Snowboy wins when both engines are enabled.
        if(ViscuitConfig.wweSnowboyEnabled()) {
            AssetUtil.copyAssets(context, "snowboy")
        } else if(ViscuitConfig.wwePocketSphinxEnabled()) {
            AssetUtil.copyAssetsRecursively(context.resources.assets, "sync", "sync")
        }
    }

    fun setEventCallback(callback: WakeupCallback) {
        if(ViscuitConfig.wweSnowboyEnabled()) {
            // Only the Snowboy detector is given the recording callback.
            mWakeupDetector = SnowboyDetector(context, callback)
            mWakeupDetector.init(mAudioRecordingCallback)
        }
        else if(ViscuitConfig.wwePocketSphinxEnabled()) {
            mWakeupDetector = PocketSphinxDetector(context, callback)
            mWakeupDetector.init()
        }
        // A new detector stays idle until the next START_WUW_LISTENING event.
        mWakeupStarted = false


    }

    override fun start() {

        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")

        mWakeupDetector.stopAll()
    }

    private fun initEventFlow() {
        // Both subscriptions live in coroutineScope and end when it is cancelled.
        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.START_SPEECH_LISTENING) {
                stopWakeupDetector()
            }
        }

        coroutineScope.launch {
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.START_WUW_LISTENING) {
                startWakeupDetector()
            }
        }
    }


    private fun startWakeupDetector() {
        LogUtil.d("startWakeupDetector")
        mWakeupDetector.start()
        mWakeupStarted = true
    }
    private fun stopWakeupDetector() {
        LogUtil.d("stopWakeupDetector")
        mWakeupDetector.stopWweDetect()
        mWakeupStarted = false
    }

}
