/*
 * The VISCUIT_FOR_CCOCKPIT jobs run from ViscuitService, with Robolectric as the host: the Snowboy
 * wake word (job 5), wav2vec2 recognition with the Whisper-filled sentence dictionary (job 7), the
 * 44-label classification with NER, nouns and sentence post-processing (jobs 8, 9) and the
 * embedded TTS (job 12). Each utterance is a distinct number of syllables, since the dictionary
 * outlives a service.
 */
package com.evviren.viscuit.flow

import android.media.AudioRecord
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.retrofit.RetrofitObject
import com.evviren.viscuit.testing.ViscuitHost
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

/**
 * Each test builds its own VISCUIT_FOR_CCOCKPIT host, and each test instance has its own
 * MockWebServer for the Whisper answers.
 */
@RunWith(RobolectricTestRunner::class)
class CcockpitFlowTest {
    private val whisper = MockWebServer()
    /**
     * The real architecture is saved so that tearDown can restore it after the Snowboy tests fake
     * another one.
     */
    private val arch = System.getProperty("os.arch")
    private lateinit var host: ViscuitHost

    @Before
    fun setUp() {
        RetrofitObject.whisperServerUrl = whisper.url("/").toString()
    }

    @After
    fun tearDown() {
        host.stop()
        whisper.shutdown()
        System.setProperty("os.arch", arch)
        // wakeupType is a shared static setting; resetting it to PocketSphinx keeps the Snowboy
        // choice from reaching later tests.
        ViscuitConfig.wakeupType = ViscuitConfig.WWE_POCKETSPHINX
    }

    /** 4 s of microphone audio: after a pause, n syllables that the wav2vec2 stand-in hears as "아". */
    private fun utterance(syllables: Int): ShortArray {
        // 3200 samples is 0.2 s at 16 kHz; the fold starts from a pause and appends two tones and
        // another pause per syllable, so n = 2 gives pause, syllable, pause, syllable, pause.
        val pause = ShortArray(3200)
        return (1..syllables).fold(pause) { audio, _ -> audio + host.tone(0.2, 2000) + host.tone(0.3) + pause }
    }

    /**
     * With whisperAnswer, the reply is queued before listening; the result and dictionary counts
     * taken first let the waits below end only on this round's additions.
     */
    private fun recognize(syllables: Int, whisperAnswer: String? = null): String {
        whisperAnswer?.let { whisper.enqueue(MockResponse().setBody("""{"transcription":"$it"}""")) }
        val results = host.nlpResults.size
        val stored = host.storedSentences()
        // whole 20 ms frames: the wake-word detector may take a 0.1 s frame of the pause first
        host.speak(utterance(syllables))
        // Listening starts after the audio has been handed to the microphone.
        host.service.startSpeechListening()
        host.waitFor("the recognized text", 20000) { host.nlpResults.size > results }
        if (whisperAnswer != null) {
            // The recorded speech must have gone to the /whisper endpoint.
            assertEquals("/whisper", whisper.takeRequest().path)
            host.waitFor("the stored answer") { host.storedSentences() > stored }
        }
        // The newest stt event holds the text after any dictionary substitution.
        return host.events.last { it.startsWith("stt:") }.removePrefix("stt:")
    }

    private fun lastResult(): JsonObject = JsonParser.parseString(host.nlpResults.last()).asJsonObject.getAsJsonObject("Interpretations")

    /**
     * Returns plain strings or, when a field is given, that member of each object, for example
     * Token of each Ne-slots entry.
     */
    private fun JsonObject.strings(key: String, field: String? = null) =
        getAsJsonArray(key).map { if (field == null) it.asString else it.asJsonObject.get(field).asString }

    /**
     * Both settings are made before the host is built so that the service sees them on start;
     * readiness is not awaited here.
     */
    private fun startWithSnowboyOn(arch: String) {
        System.setProperty("os.arch", arch)
        ViscuitConfig.wakeupType = ViscuitConfig.WWE_SNOWBOY
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        host.start()
    }

    @Test
    fun snowboyDetectsLoudSpeechOnArm() {
        startWithSnowboyOn("aarch64")
        // startWuwListening is repeated inside the wait until the detector reports RUNNING.
        host.waitFor("wake-word detection") { host.service.startWuwListening(); "wakeup:RUNNING" in host.events }
        host.speak(host.tone(0.5, 12000))
        host.waitFor("the wake word") { "wakeup:DETECTED" in host.events }
    }

    @Test
    fun snowboyRunsNoDetectionOffArm() {
        startWithSnowboyOn("x86_64")
        // Each request to start wake-word listening logs this line; waiting for two of them shows
        // the service has handled requests while no wakeup event appears.
        val wakeupRequests = { ShadowLog.getLogsForTag("VISCUIT").count { it.msg.endsWith("emit event=START_WUW_LISTENING") } }
        host.waitFor("wake-word requests") { host.service.startWuwListening(); wakeupRequests() >= 2 }
        host.speak(host.tone(0.5, 12000))
        // A second after the tone, not even RUNNING may have been reported.
        Thread.sleep(1000)
        host.waitFor("the detector") { true }
        assertEquals(emptyList<String>(), host.events.filter { it.startsWith("wakeup:") })
    }

    @Test
    fun wav2vec2TextIsReplacedByTheStoredWhisperAnswer() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        host.startAndWaitForReady()
        // Two syllables are heard as 아아 and sent to Whisper, and the Whisper answer is stored for
        // that utterance.
        assertEquals("아아", recognize(2, whisperAnswer = "에어컨 켜줘"))
        // The same two-syllable utterance now comes out as the stored answer, which the classifier
        // then reads.
        assertEquals("에어컨 켜줘", recognize(2))
        assertEquals(listOf("차량 에어컨"), lastResult().strings("Domains"))
        assertEquals(listOf("켜기"), lastResult().strings("Intentions"))
    }

    @Test
    fun stoppedOrRestartedCaptureFreesTheMicrophoneAndShortReadsEndIt() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        // a silent microphone whose reads return at most 3000 samples
        val records = CopyOnWriteArrayList<AudioRecord>()
        // Every AudioRecord the service opens is kept for the checks; each read sleeps it / 16 ms,
        // so 3000 samples take 187 ms, close to real time at 16 kHz.
        ShadowAudioRecord.setSourceProvider { record ->
            records.addIfAbsent(record)
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                    minOf(sizeInShorts, 3000).also { Thread.sleep(it / 16L) }
            }
        }
        host.startAndWaitForReady()
        val recording = { records.count { it.recordingState == AudioRecord.RECORDSTATE_RECORDING } }
        host.service.startSpeechListening()
        // Listening must have opened two AudioRecords, with exactly one of them recording.
        host.waitFor("the capture") { "started" in host.events && records.size == 2 && recording() == 1 }
        host.service.stopSpeechListening()
        // Stopping must leave no AudioRecord recording.
        host.waitFor("the freed microphone") { recording() == 0 }

        host.service.startSpeechListening()
        // A second start right after the first restarts the capture; the silent, short reads must
        // then end it with finished, and no thread named Timer may remain.
        host.service.startSpeechListening()
        host.waitFor("the end of the capture") { "finished" in host.events }
        assertFalse("a timer left running", Thread.getAllStackTraces().keys.any { it.name == "Timer" })
    }

    @Test
    fun nerAndNounsReadThePostProcessedSentence() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        host.startAndWaitForReady()
        // The Whisper answer spells the numbers out in words; the assertions below expect the
        // post-processed 3월 and 5일.
        recognize(3, whisperAnswer = "삼 월 오 일 서울 날씨 알려줘")
        recognize(3)
        assertEquals(listOf("날씨"), lastResult().strings("Domains"))
        // Entity tokens keep each number joined to its unit, while Nouns splits them apart.
        assertEquals(listOf("3월", "5일", "서울"), lastResult().strings("Ne-slots", "Token"))
        assertEquals(listOf("DT", "DT", "LC"), lastResult().strings("Ne-slots", "Tag"))
        assertEquals(listOf("3", "월", "5", "일", "서울", "날씨"), lastResult().strings("Nouns", "Morph"))
    }

    @Test
    fun nerModelThatCannotBeMappedIsReportedAsNotAvailable() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        // A directory in place of the NER model file keeps the model from being mapped, so the
        // first recognized sentence must report NER_NLP_IS_NOT_AVAILABLE.
        File(host.app.getExternalFilesDir(null), "ner_models/KoELECTRA_small_v3_modu_ner_hy.tflite").apply { delete(); mkdir() }
        host.startAndWaitForReady()
        // Four syllables is a count that no other test in the class uses.
        host.speak(utterance(4))
        host.service.startSpeechListening()
        host.waitFor("the NLP error", 20000) { host.errors.isNotEmpty() }
        assertEquals(listOf(ViscuitError.NER_NLP_IS_NOT_AVAILABLE), host.errors)
    }

    @Test
    fun embeddedTtsTurnsTextIntoSamples() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
        host.startAndWaitForReady()
        val samples = CopyOnWriteArrayList<Int>()
        val listener = object : ViscuitTtsResponseListener {
            override fun onSuccess(ttsText: String, ttsUrl: String) {}
            override fun onSuccess(ttsText: String, audioData: FloatArray) { samples.add(audioData.size) }
            override fun onFailure(error: String?) {}
        }
        // The result is checked without waiting, so the embedded generator must answer before
        // requestTts returns.
        host.service.requestTts("에어컨을 3도 올릴게요. ", listener)
        assertTrue(samples.single() > 0)
        // an English word is read through the CMU dictionary that the generator loaded
        host.service.requestTts("radio", listener)
        host.service.requestTts("레이디오", listener)
        // samples[1] and samples[2] are the English word and its Hangul spelling, which must come
        // out equally long.
        assertEquals(samples[2], samples[1])
        // a long sentence without periods keeps all its samples
        host.service.requestTts("가", listener)
        host.service.requestTts("가".repeat(600), listener)
        // samples[3] is a single syllable; 600 of them in one sentence must give exactly 600 times
        // as many samples, that is 600 × k when one 가 gives k.
        assertEquals(600 * samples[3], samples[4])
    }
}
