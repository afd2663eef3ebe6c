/*
 * Job 2: missing model files are requested from the model server through DownloadManager and
 * readiness follows the last successful download; a failed download deletes the model's file.
 * Until then, listening and TTS requests are refused.
 */
package com.evviren.viscuit.core

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.testing.ViscuitHost
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts its own host and stops it in tearDown.
 */
@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
    /**
     * Because withModels = false leaves this model out, the service starts unready and each test
     * has to drive the download itself.
     */
    private val host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO, withModels = false)
    /**
     * The path is relative to the external files directory; the same string forms the download URL
     * checked in complete and the file written in the failure test.
     */
    private val name = "classification_models/KcELECTRA-small-v2022_modu_multilabelclassification.tflite"

    @After
    fun tearDown() = host.stop()

    /**
     * completeDownloads finishes the pending downloads with the given status and returns their
     * URLs; matching a one-element list proves that this model was the only request.
     */
    private fun complete(status: Int) =
        assertEquals(listOf("https://models.example/model/$name"), host.completeDownloads(status))

    @Test
    fun missingModelIsDownloadedAndThenAnnounced() {
        host.start()
        // Both requests come before the download completes: listening must yield
        // VISCUIT_NOT_READY, and TTS must fail through its own listener, since host.errors holds
        // only the one entry.
        host.service.startSpeechListening()
        val refusals = mutableListOf<String?>()
        host.service.requestTts("안녕", object : ViscuitTtsResponseListener {
            override fun onSuccess(ttsText: String, ttsUrl: String) {}
            override fun onSuccess(ttsText: String, audioData: FloatArray) {}
            override fun onFailure(error: String?) { refusals.add(error) }
        })
        host.waitFor("the refusal") { host.errors.isNotEmpty() }
        assertEquals(listOf(ViscuitError.VISCUIT_NOT_READY), host.errors)
        assertEquals(listOf("Cannot generate Audiodata : TTSGenerator is null"), refusals)

        // Readiness follows the successful completion, seen as the wake word starting to listen.
        complete(DownloadManager.STATUS_SUCCESSFUL)
        host.waitFor("wake-word listening") { "wakeup:RUNNING" in host.events }
    }

    @Test
    fun failedDownloadDeletesOnlyItsModelFile() {
        host.start()
        // A partial model file and an unrelated neighbour are written first, so the test can tell
        // that the failure removes only the model's own file.
        val model = File(host.app.getExternalFilesDir(null), name).apply { writeText("partial") }
        val other = File(model.parentFile, "other.bin").apply { writeText("x") }
        complete(DownloadManager.STATUS_FAILED)
        host.waitFor("the model's removal") { !model.exists() }
        assertTrue(other.exists())
        // A failed download must not make the service ready.
        assertFalse("wakeup:RUNNING" in host.events)
    }

    @Test
    fun completionOfARemovedDownloadIsIgnored() {
        host.start()
        val manager = host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id of the first row in the manager's table is taken as the model's download.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        manager.remove(id)
        // Its completion is then broadcast after the removal; idling the main looper delivers the
        // broadcast, and readiness must not follow.
        host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("wakeup:RUNNING" in host.events)
    }
}
