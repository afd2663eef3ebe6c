/*
 * Test helper that plays the host's part around ViscuitService under Robolectric: model files from
 * stubs/models, the microphone through ShadowAudioRecord (paced as 16 kHz audio), the RECORD_AUDIO grant, a recognition
 * service for the platform recognizer, and a listener that records every callback. waitFor idles
 * the paused main looper while the IO coroutines work.
 */
package com.evviren.viscuit.testing

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.core.ViscuitEventListener
import com.evviren.viscuit.core.ViscuitService
import com.evviren.viscuit.wakeup.WakeupState
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

/**
 * withModels false leaves the external files folder empty after the wipe below, and print echoes
 * every listener callback to stdout.
 */
class ViscuitHost(configType: ViscuitConfigType, withModels: Boolean = true, private val print: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Holds "started", "finished", "stt:<text>" and "wakeup:<state>" strings in arrival order.
     * These are copy-on-write lists so waitFor's conditions can iterate them while callbacks
     * append from other threads.
     */
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<ViscuitError>()
    val nlpResults = CopyOnWriteArrayList<String>()
    /**
     * Samples waiting for the shadow AudioRecord. speak() and both read methods lock on this deque
     * itself.
     */
    private val mMicrophone = ArrayDeque<Short>()
    /**
     * Assigned only in start(); service, sendStopAction() and stop() throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var mController: ServiceController<ViscuitService>
    val service: ViscuitService get() = mController.get()

    private fun <T> record(list: MutableList<T>, item: T, callback: String) {
        if (print) println("listener: $callback")
        list.add(item)
    }

    val listener = object : ViscuitEventListener {
        override fun onListeningStarted() = record(events, "started", "onListeningStarted()")
        override fun onListeningFinished() = record(events, "finished", "onListeningFinished()")
        override fun onErrorOccurred(error: ViscuitError) = record(errors, error, "onErrorOccurred($error)")
        override fun onSttMessageUpdated(sttMessage: String) = record(events, "stt:$sttMessage", "onSttMessageUpdated($sttMessage)")
        override fun onNlpAnalyzed(result: String) = record(nlpResults, result, "onNlpAnalyzed($result)")
        override fun onWakeupStateChanged(state: WakeupState) = record(events, "wakeup:$state", "onWakeupStateChanged($state)")
    }

    init {
        // Setting the viscuit.log system property sends Robolectric's log output to stdout.
        if (System.getProperty("viscuit.log") != null) ShadowLog.stream = System.out
        ViscuitModule.init("test", configType)
        val filesDir = app.getExternalFilesDir(null)!!
        // Wiping the folder before copying makes each host start from the same files, whatever an
        // earlier test left there.
        filesDir.deleteRecursively()
        filesDir.mkdirs()
        if (withModels) File("stubs/models").copyRecursively(filesDir, overwrite = true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Makes a platform recognizer look installed. An intent query for
        // RecognitionService.SERVICE_INTERFACE resolves to host.speech.Recognizer, and the package
        // manager knows that component.
        val recognizer = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "host.speech"; name = "host.speech.Recognizer" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        shadowOf(app.packageManager).addServiceIfNotPresent(ComponentName("host.speech", "host.speech.Recognizer"))
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Paces reads like a real 16 kHz microphone, at 16 samples per millisecond: a
                // request for 1600 shorts sleeps 100 ms.
                Thread.sleep(sizeInShorts / 16L)
                synchronized(mMicrophone) {
                    // An empty queue yields 0, so after the spoken samples run out the reader gets
                    // silence. The full size is always returned, so no read comes back short.
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = mMicrophone.removeFirstOrNull() ?: 0
                }
                return sizeInShorts
            }

            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Two bytes per sample means 32 bytes per millisecond: 3200 bytes sleep 100 ms,
                // the same pace as the short path.
                Thread.sleep(sizeInBytes / 32L)
                synchronized(mMicrophone) {
                    for (i in 0 until sizeInBytes / 2) {
                        val sample = (mMicrophone.removeFirstOrNull() ?: 0).toInt()
                        // Little-endian 16-bit PCM: the low byte comes first. A sample of -2
                        // (0xFFFE) is written as 0xFE, then 0xFF.
                        audioData[offsetInBytes + 2 * i] = sample.toByte()
                        audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                    }
                }
                return sizeInBytes
            }
        })
    }

    /** Queues 16 kHz samples for the microphone; silence follows them. */
    fun speak(samples: ShortArray) = synchronized(mMicrophone) { samples.forEach { mMicrophone.addLast(it) } }

    /** A tone of the given length and amplitude, loud enough for the wake-word stand-ins at 8000. */
    fun tone(seconds: Double, amplitude: Int = 8000) =
        ShortArray((16000 * seconds).toInt()) { (amplitude * Math.sin(it * 2 * Math.PI * 440 / 16000)).toInt().toShort() }

    fun start(): ViscuitHost {
        // The listener is set before onCreate, since readiness can come while the service is created
        mController = Robolectric.buildService(ViscuitService::class.java)
        service.setViscuitEventListener(listener)
        // startCommand(0, 1) passes no flags and start id 1; sendStopAction uses id 2.
        mController.create().startCommand(0, 1)
        return this
    }

    fun startAndWaitForReady(): ViscuitHost {
        start()
        // Readiness means the listener has seen onWakeupStateChanged(RUNNING).
        waitFor("wake-word listening") { "wakeup:RUNNING" in events }
        return this
    }

    /**
     * Polls the condition every 5 ms. Each round idles the paused main looper so work posted to
     * the main thread, such as listener callbacks, can run. Past timeoutMs the test fails with
     * every recorded event, error and NLP result.
     */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; events=$events errors=$errors nlp=$nlpResults")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One last idle flushes main-thread tasks queued in the same round that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The system's part of DownloadManager: each request not yet completed gets the status; a
     * successful one has its file written from stubs/models first. Returns the requests' URIs.
     */
    fun completeDownloads(status: Int): List<String> {
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val completed = mutableListOf<String>()
        manager.query(DownloadManager.Query()).use { cursor ->
            while (cursor.moveToNext()) {
                val current = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // Requests already finished are skipped, so a second call touches only downloads
                // enqueued since the first.
                if (current == DownloadManager.STATUS_SUCCESSFUL || current == DownloadManager.STATUS_FAILED) continue
                val request = shadowOf(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))))
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The part of the URI path after "/model/" names the file under stubs/models.
                    // For example ".../model/ner/a.bin" copies stubs/models/ner/a.bin to the
                    // request's destination.
                    File("stubs/models", request.uri.path!!.substringAfter("/model/")).copyTo(File(request.destination.path!!), overwrite = true)
                }
                // The status is set before the broadcast, so a receiver that queries
                // DownloadManager on ACTION_DOWNLOAD_COMPLETE sees the new status.
                request.status = status
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
                completed.add(request.uri.toString())
            }
        }
        return completed
    }

    /** How many Whisper answers the sentence dictionary has stored, read from the library's log. */
    fun storedSentences() = ShadowLog.getLogsForTag("VISCUIT").count { it.msg.contains("add sentence : ") }

    fun sendStopAction() {
        // Delivers ACTION_STOP_FOREGROUND_SERVICE through a second onStartCommand (start id 2) to
        // the already created service.
        mController.withIntent(Intent(ViscuitService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2)
    }

    fun stop() {
        mController.destroy()
        // Clearing the source after destroy keeps a later test's AudioRecord from reading this
        // host's queue.
        ShadowAudioRecord.clearSource()
    }
}
