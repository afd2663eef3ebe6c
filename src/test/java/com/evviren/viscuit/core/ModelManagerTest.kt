/*
 * Job 2: missing model files are requested from the model server through DownloadManager and
 * readiness follows the last successful download; a failed download deletes the model's folder.
 * Until then, listening and TTS requests are refused.
 */
package com.evviren.viscuit.core

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.testing.ViscuitHost
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
    private val host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO, withModels = false)
    private val name = "classification_models/KcELECTRA-small-v2022_modu_multilabelclassification.tflite"

    @After
    fun tearDown() = host.stop()

    private fun complete(status: Int) {
        val manager = host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(manager).requestCount)
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(manager).getRequest(id)
        assertEquals("https://models.example/model/$name", shadowOf(request).uri.toString())
        if (status == DownloadManager.STATUS_SUCCESSFUL) File("stubs/models/$name").copyTo(File(shadowOf(request).destination.path!!))
        shadowOf(request).status = status
        host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    @Test
    fun missingModelIsDownloadedAndThenAnnounced() {
        host.start()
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

        complete(DownloadManager.STATUS_SUCCESSFUL)
        host.waitFor("wake-word listening") { "wakeup:RUNNING" in host.events }
    }

    @Test
    fun failedDownloadDeletesTheModelFolder() {
        host.start()
        val folder = File(host.app.getExternalFilesDir(null), "classification_models")
        File(folder, "other.bin").writeText("x")
        complete(DownloadManager.STATUS_FAILED)
        host.waitFor("the folder's removal") { !folder.exists() }
        assertFalse("wakeup:RUNNING" in host.events)
    }
}
