/*
 * The example: plays Android's part around ViscuitService under Robolectric and prints every
 * callback. It takes the preset from -Dviscuit.config (ARO or CCOCKPIT), completes the model
 * downloads from stubs/models as the system would, grants the microphone, provides a recognition
 * service, feeds the microphone (a loud stretch for the wake word, then for CCOCKPIT the WAV of
 * -Dviscuit.wav), hands -Dviscuit.say to the platform recognizer (ARO), asks for the TTS of
 * -Dviscuit.tts, points the servers at -Dviscuit.server, and ends with the stop action.
 * Left out of `mvn test`; README gives the command.
 */
package com.evviren.viscuit

import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.core.ViscuitService
import com.evviren.viscuit.retrofit.RetrofitObject
import com.evviren.viscuit.testing.ViscuitHost
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ViscuitExample {
    private val aro = System.getProperty("viscuit.config", "ARO").uppercase() != "CCOCKPIT"
    private val server = System.getProperty("viscuit.server", "http://127.0.0.1:8765/")

    @Test
    fun run() {
        RetrofitObject.ttsServerUrl = server
        RetrofitObject.whisperServerUrl = server
        val configType = if (aro) ViscuitConfigType.VISCUIT_FOR_ARO else ViscuitConfigType.VISCUIT_FOR_CCOCKPIT
        println("preset $configType, servers at $server")
        val host = ViscuitHost(configType, withModels = false, print = true)
        host.start()
        val binder = host.service.onBind(Intent(host.app, ViscuitService::class.java)) as ViscuitService.ViscuitServiceBinder
        val service = binder.getService()

        host.waitFor("the models and readiness", 30000) {
            host.completeDownloads(DownloadManager.STATUS_SUCCESSFUL).forEach { println("download: $it") }
            "wakeup:RUNNING" in host.events
        }
        // The wake word, then for CCOCKPIT the speech; the detector takes whole 0.1 s frames of
        // the wake word, so the recognizer hears the same audio in both rounds.
        for (round in 1..(if (aro) 1 else 2)) {
            val results = host.nlpResults.size
            host.speak(if (aro) host.tone(0.5) else host.tone(0.5) + speech(host))
            host.waitFor("the wake word") { host.events.count { it == "wakeup:DETECTED" } >= round }
            if (aro) {
                host.waitFor("the platform recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
                val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                recognizer.triggerOnReadyForSpeech(Bundle())
                recognizer.triggerOnEndOfSpeech()
                recognizer.triggerOnResults(Bundle().apply {
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(System.getProperty("viscuit.say", "사진 찍어줘")))
                })
            }
            host.waitFor("the NLP result", 30000) { host.nlpResults.size > results }
            if (!aro && round == 1) {
                host.waitFor("the Whisper answer in the sentence dictionary") { host.storedSentences() > 0 }
                host.waitFor("wake-word listening again") { service.startWuwListening(); host.events.last() == "wakeup:RUNNING" }
            }
        }

        var answered = false
        service.requestTts(System.getProperty("viscuit.tts", "안녕하세요"), object : ViscuitTtsResponseListener {
            override fun onSuccess(ttsText: String, ttsUrl: String) = println("tts: onSuccess($ttsText, $ttsUrl)").also { answered = true }
            override fun onSuccess(ttsText: String, audioData: FloatArray) = println("tts: onSuccess($ttsText, ${audioData.size} samples)").also { answered = true }
            override fun onFailure(error: String?) = println("tts: onFailure($error)").also { answered = true }
        })
        host.waitFor("the TTS answer", 30000) { answered }

        host.sendStopAction()
        println("stop action sent; stopped=${shadowOf(service).isStoppedBySelf}")
        host.stop()
    }

    /** 16 kHz samples of -Dviscuit.wav (16-bit PCM WAV, resampled when needed), or a spoken-like pattern. */
    private fun speech(host: ViscuitHost): ShortArray {
        val path = System.getProperty("viscuit.wav") ?: return ShortArray(3200) + host.tone(0.2, 2000) + host.tone(0.3) + ShortArray(3200)
        val wav = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 16000
        var channels = 1
        var offset = 12
        while (offset + 8 <= wav.limit()) {
            val id = String(ByteArray(4) { wav.get(offset + it) })
            val size = wav.getInt(offset + 4)
            if (id == "fmt ") { channels = wav.getShort(offset + 10).toInt(); rate = wav.getInt(offset + 12) }
            if (id == "data") {
                val frames = minOf(size, wav.limit() - offset - 8) / (2 * channels)
                val source = ShortArray(frames) { wav.getShort(offset + 8 + it * 2 * channels) }
                return ShortArray((frames.toLong() * 16000 / rate).toInt()) { source[(it.toLong() * rate / 16000).toInt()] }
            }
            offset += 8 + size + (size and 1)
        }
        throw IllegalArgumentException("no data chunk in $path")
    }
}
