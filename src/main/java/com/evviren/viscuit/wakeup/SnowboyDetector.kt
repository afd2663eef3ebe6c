/*
 * Detects a wake word on ARM devices by feeding raw microphone audio to a Snowboy detector. init
 * loads the Snowboy resource and model files from the app's external files directory, creates a 16
 * kHz mono 16-bit AudioRecord and registers the caller's recording callback. The first start
 * begins recording, and a second start, or executeWweDetect, launches a background task that reads
 * and scores audio every 120 ms. A detection fires onWakeupDetected and stops recording but keeps
 * the AudioRecord, whereas stopAll releases it so the next init builds a fresh one.
 */
package com.evviren.viscuit.wakeup

import ai.kitt.snowboy.SnowboyDetect
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.evviren.viscuit.util.LogUtil
import com.evviren.viscuit.util.SystemUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class SnowboyDetector constructor(
    context: Context,
    callback: WakeupCallback
) : WakeupDetector(context, callback) {
    companion object {
        private const val SNOWBOY_SENSITIVITY = "0.41"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

    private val mContext = context
    private var mCallback: WakeupCallback? = callback

    private var mAudioRecord: AudioRecord? = null
    private var mAudioExecutor: ScheduledExecutorService? = null
    private var mBuffer: ByteArray? = null
    /**
     * Four times the minimum buffer: with a 1280-byte minimum it holds 5120 bytes, which is 2560
     * samples or 160 ms at 16 kHz.
     */
    private var mWweBuffer: ByteArray? = null
    /**
     * True from start until a stop call; init and start check it so they don't set up or start
     * recording twice.
     */
    private var mIsRecording = false
    private var mDetector: SnowboyDetect? = null


    /**
     * Returns an initialised AudioRecord, or null when the minimum buffer size is invalid,
     * RECORD_AUDIO is not granted, the recorder fails to initialise or construction throws.
     */
    private fun findAudioRecord(): AudioRecord? {
        try {
            LogUtil.d("findAudioRecord:Attempting rate=${SAMPLE_RATE} Hz,bits=${ENCODING},channel=${CHANNEL}")
            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            mBuffer = ByteArray(bufferSize * 4)
            mWweBuffer = ByteArray(bufferSize * 4)

            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                LogUtil.e("${bufferSize} == AudioRecord.ERROR_BAD_VALUE")
            } else {
                val permissionState =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    LogUtil.e("findAudioRecord:Permission not granted")
                    return null
                }
                val audioRecord = AudioRecord(
                    AUDIO_SOURCE,
                    SAMPLE_RATE,
                    CHANNEL,
                    ENCODING,
                    bufferSize
                )
                if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                    LogUtil.d("findAudioRecord:audio record object(STATE_INITIALIZED) creation successful")
                    return audioRecord
                }
                audioRecord.release()
            }
        } catch (e: Exception) {
            LogUtil.e("recorder instantiate Exception $e")
        }
        return null
    }

    private fun initAudioRecord(): AudioRecord? {
        LogUtil.d("initAudioRecord")
        // The detector is created only on ARM; elsewhere the AudioRecord is still built but
        // executeWweDetect returns early, so no detection runs.
        if (SystemUtil.isArmArch()) {
            val resDir = mContext.getExternalFilesDir(null)?.absolutePath
            val commonRes = "$resDir/common.res"
            val pmdlFile = "$resDir/aroya.pmdl"
            mDetector = SnowboyDetect(commonRes, pmdlFile)
            mDetector!!.SetSensitivity(SNOWBOY_SENSITIVITY)
            mDetector!!.SetAudioGain(1f)
            mDetector!!.ApplyFrontend(true)
        }
        return findAudioRecord()
    }

    /**
     * Returns true when already recording or when an initialised AudioRecord exists; a failed
     * callback registration is logged but does not fail init.
     */
    override fun init(audioRecordingCallback: AudioManager.AudioRecordingCallback): Boolean {
        LogUtil.d("init:mIsRecording=${mIsRecording},audio record=${mAudioRecord}")
        if (mIsRecording) {
            LogUtil.w("init:already recoding")
            return true
        }
        // An AudioRecord kept by stopWweDetect is reused, so the detector and callback are set up
        // only on the first init after stopAll.
        if (mAudioRecord == null) {
            mAudioRecord = initAudioRecord()
            if (mAudioRecord == null) {
                LogUtil.e("init:audio record is null, not initialized")
                return false
            }

            try {
                mAudioRecord!!.registerAudioRecordingCallback(mContext.mainExecutor, audioRecordingCallback)
            } catch (e: Exception) {
                LogUtil.e("init:error=$e")
            }
        }
        LogUtil.d("init:audio record state=${mAudioRecord?.state}")
        if (mAudioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            LogUtil.e("init:audio record state is not AudioRecord.STATE_INITIALIZED")
            return false
        }
        return true
    }

    override fun start() {
        if (!mIsRecording) {
            LogUtil.d("start")
            mAudioRecord?.startRecording()
            mIsRecording = true
        } else {
            if (mAudioExecutor == null) {
                LogUtil.d("start:already started > execute detecting")
                executeWweDetect()
            } else {
                LogUtil.d("start:already execute detecting")
            }
        }
    }

    override fun executeWweDetect() {
        LogUtil.d("executeWweDetect")
        if (!SystemUtil.isArmArch()) {
            return
        }

        // Any earlier task is shut down first so that only one reader consumes the AudioRecord.
        mAudioExecutor?.shutdown()

        mAudioExecutor = Executors.newSingleThreadScheduledExecutor()
        mDetector!!.Reset()
        mCallback?.onWakeupDetectorStart()

        var detectionCode = 0

        mAudioExecutor?.scheduleAtFixedRate(
            {
                // Read mode 0 is AudioRecord.READ_BLOCKING, so each run waits until the whole
                // buffer is filled and may outlast the 120 ms period; fixed-rate runs never
                // overlap. A short or failed read, e.g. on a stopped record, is not scored.
                if (mAudioRecord!!.read(mWweBuffer!!, 0, mWweBuffer!!.size, 0) < mWweBuffer!!.size) {
                    return@scheduleAtFixedRate
                }

                val audioData = ShortArray(mWweBuffer!!.size / 2)
                // The PCM data is little-endian, so each pair of bytes becomes one sample, and
                // RunDetection gets the sample count rather than the byte count.
                ByteBuffer.wrap(mWweBuffer!!).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    .get(audioData)
                detectionCode = mDetector!!.RunDetection(audioData, audioData.size)
                // A positive code means the keyword was found; zero or negative results keep the
                // task running.
                if (detectionCode > 0) {
                    LogUtil.d("Wwe detected")
                    mCallback?.onWakeupDetected()
                    // Called from inside the task, this shuts down its own executor so no further
                    // runs are scheduled.
                    stopWweDetect()
                }
            },
            120,
            120,
            TimeUnit.MILLISECONDS
        )
    }

    override fun stopAll() {
        // Stop and release happen only on an initialised record, but the fields are reset in every
        // case so the next init recreates everything.
        if (mAudioRecord != null && mAudioRecord!!.state == AudioRecord.STATE_INITIALIZED) {
            LogUtil.d("stopAll:audio record:state=${mAudioRecord?.state},recording state=${mAudioRecord?.recordingState}")
            mAudioRecord?.stop()
            mAudioRecord?.release()
        }
        mIsRecording = false
        mAudioRecord = null
        mAudioExecutor?.shutdown()
        mAudioExecutor = null
        LogUtil.d("stopAll:audio record=$mAudioRecord")
    }

    /**
     * Unlike stopAll, the AudioRecord is stopped but neither released nor cleared, so start can
     * resume recording on it without calling init.
     */
    override fun stopWweDetect() {
        LogUtil.d("stopWweDetect")
        mAudioExecutor?.shutdown()
        mAudioExecutor = null
        mAudioRecord?.stop()
        mIsRecording = false
    }

}
