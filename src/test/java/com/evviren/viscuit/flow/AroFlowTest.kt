/*
 * The VISCUIT_FOR_ARO jobs run from ViscuitService, with Robolectric as the host: readiness and the
 * PocketSphinx wake word (jobs 3, 4), the platform recognizer (job 6), the 6-label classification
 * (job 8), the custom NLP manager (job 10) and the TTS server (job 11).
 */
package com.evviren.viscuit.flow

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.config.ViscuitConfigType
import com.evviren.viscuit.core.StatesDataStore
import com.evviren.viscuit.nlp.CustomNlpManager
import com.evviren.viscuit.nlp.dto.ClassifiedIntention
import com.evviren.viscuit.nlp.dto.NamedEntity
import com.evviren.viscuit.retrofit.RetrofitObject
import com.evviren.viscuit.tts.ViscuitTtsResponseListener
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import com.evviren.viscuit.testing.ViscuitHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Each test builds its own VISCUIT_FOR_ARO host after any setting it needs, so that setting is in
 * place before the service starts; tearDown stops the host.
 */
@RunWith(RobolectricTestRunner::class)
class AroFlowTest {
    private lateinit var host: ViscuitHost

    @After
    fun tearDown() = host.stop()

    /**
     * The recognizer is looked up afresh on each call, so callbacks go to the platform recognizer
     * created last.
     */
    private fun platformRecognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * The text becomes the single entry of RESULTS_RECOGNITION, the bundle key under which a
     * platform recognizer delivers its hypotheses.
     */
    private fun say(text: String) {
        platformRecognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    /**
     * A non-null lastRecognizerIntent shows that the service has asked the platform recognizer to
     * listen, so results fired afterwards belong to this session.
     */
    private fun listen() {
        host.service.startSpeechListening()
        host.waitFor("the platform recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { platformRecognizer().lastRecognizerIntent } != null }
    }

    /**
     * The count taken first makes the wait end on a result added after this utterance, even when
     * earlier analyses in the same test already left results; the newest result is parsed and
     * returned.
     */
    private fun analyze(text: String): JsonObject {
        val before = host.nlpResults.size
        listen()
        say(text)
        host.waitFor("the NLP result") { host.nlpResults.size > before }
        return JsonParser.parseString(host.nlpResults.last()).asJsonObject
    }

    /**
     * Reads one string array from Interpretations, for example Domains as [사진촬영].
     */
    private fun JsonObject.labels(key: String) = getAsJsonObject("Interpretations").getAsJsonArray(key).map { it.asString }

    @Test
    fun loudSpeechWakesTheAssistantAndStartsListening() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        // Half a second without any spoken audio must not set off the wake word.
        Thread.sleep(500)
        host.waitFor("silence") { true }
        assertTrue("wakeup:DETECTED" !in host.events)

        // A half-second tone stands for the wake word; detection must create the platform
        // recognizer and start it listening.
        host.speak(host.tone(0.5))
        host.waitFor("the platform recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { platformRecognizer().lastRecognizerIntent } != null }
        platformRecognizer().triggerOnReadyForSpeech(Bundle())
        host.waitFor("listening") { "started" in host.events }
        // The exact list also rules out any extra event, such as a second detection.
        assertEquals(listOf("wakeup:RUNNING", "wakeup:DETECTED", "started"), host.events)
    }

    @Test
    fun platformRecognizerReportsListeningTextErrorsAndStop() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        listen()
        platformRecognizer().triggerOnReadyForSpeech(Bundle())
        platformRecognizer().triggerOnEndOfSpeech()
        say("사진 찍어줘")
        host.waitFor("the text") { "stt:사진 찍어줘" in host.events }
        // drop(1) skips the event recorded before listening; finished is expected both after the
        // end of speech and after the text.
        assertEquals(listOf("started", "finished", "stt:사진 찍어줘", "finished"), host.events.drop(1))

        // An error arriving after the result is still relayed, mapped to ASR_NO_MATCH.
        platformRecognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        host.waitFor("the error") { host.errors.isNotEmpty() }
        assertEquals(listOf(ViscuitError.ASR_NO_MATCH), host.errors)

        val id = StatesDataStore.get().activatedMessageId()
        // Stopping is recognised by VISCUIT log lines that end with the active message id;
        // counting them before and after shows that this stop added exactly one.
        val stops = { ShadowLog.getLogsForTag("VISCUIT").count { it.msg.endsWith("] message id=$id") } }
        val before = stops()
        host.service.stopSpeechListening()
        host.waitFor("the platform stop") { stops() == before + 1 }
    }

    @Test
    fun listeningIsRefusedWithoutTheMicrophonePermission() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        // The permission is denied only after readiness, so the refusal comes from the listening
        // request itself.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.service.startSpeechListening()
        host.waitFor("the error") { host.errors.isNotEmpty() }
        assertEquals(listOf(ViscuitError.NO_AUDIO_RECORDING_PERMISSION), host.errors)
    }

    @Test
    fun classifierGivesDomainsIntentionsAndStatus() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        val photo = analyze("사진 찍어줘")
        assertEquals("Success", photo.get("Status").asString)
        // MessageId must match the session that StatesDataStore records as active.
        assertEquals(StatesDataStore.get().activatedMessageId(), photo.get("MessageId").asString)
        assertEquals(listOf("사진촬영"), photo.labels("Domains"))
        assertEquals(listOf("찍기"), photo.labels("Intentions"))

        // A greeting matches no label, so both Status and Domains become Unspecified.
        val nothing = analyze("안녕")
        assertEquals("Unspecified", nothing.get("Status").asString)
        assertEquals(listOf("Unspecified"), nothing.labels("Domains"))

        // A sentence asking for both a photo and a video is expected to be reported as Duplicated.
        assertEquals("Duplicated", analyze("사진이랑 영상 찍어줘").get("Status").asString)
    }

    @Test
    fun customNlpManagerAnswersFirstAndFallsBackOnNull() {
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        // The custom manager returns null for every text except "불 켜줘", and those texts are left
        // to the model's classification.
        host.service.setCustomNlpManager(object : CustomNlpManager {
            override fun doCustomRecognition(stt: String) = if (stt != "불 켜줘") null else
                Pair(ClassifiedIntention(arrayListOf("조명"), arrayListOf("켜기")), arrayListOf(NamedEntity("DV", "불")))
        })
        val custom = analyze("불 켜줘")
        // Only the custom answer carries Sentence; the model's answer below must not have it.
        assertEquals("불 켜줘", custom.get("Sentence").asString)
        assertEquals(listOf("조명"), custom.labels("Domains"))
        // NamedEntity("DV", "불") shows up with its first argument as Tag and its second as Token.
        val slot = custom.getAsJsonObject("Interpretations").getAsJsonArray("Ne-slots")[0].asJsonObject
        assertEquals("불" to "DV", slot.get("Token").asString to slot.get("Tag").asString)

        val model = analyze("사진 찍어줘")
        assertFalse(model.has("Sentence"))
        assertEquals(listOf("사진촬영"), model.labels("Domains"))
    }

    @Test
    fun ttsServerAnswersWithALinkOrItsReason() {
        val server = MockWebServer()
        // Responses are served in order: a success body for the first request, then a 400 whose
        // body is the failure text for the second.
        server.enqueue(MockResponse().setBody("""{"result":"SUCCESS","link":"http://tts/a.wav","message":"안녕하세요"}"""))
        server.enqueue(MockResponse().setResponseCode(400).setBody("message is empty"))
        // The URL is set before the host is built, and RetrofitObject reads it when it creates the
        // TTS service.
        RetrofitObject.ttsServerUrl = server.url("/").toString()
        host = ViscuitHost(ViscuitConfigType.VISCUIT_FOR_ARO)
        host.startAndWaitForReady()
        val answers = CopyOnWriteArrayList<String>()
        val listener = object : ViscuitTtsResponseListener {
            override fun onSuccess(ttsText: String, ttsUrl: String) { answers.add("$ttsText|$ttsUrl") }
            override fun onSuccess(ttsText: String, audioData: FloatArray) { answers.add("samples") }
            override fun onFailure(error: String?) { answers.add("failure:$error") }
        }
        host.service.requestTts("안녕하세요", listener)
        host.waitFor("the TTS answer") { answers.size == 1 }
        // A blank text is expected to fail, with the queued 400 body as its reason.
        host.service.requestTts(" ", listener)
        host.waitFor("the TTS failure") { answers.size == 2 }
        assertEquals(listOf("안녕하세요|http://tts/a.wav", "failure:message is empty"), answers)
        // takeRequest gives the first recorded request, which must have the path /tts and carry
        // the text as the JSON message field.
        val request = server.takeRequest()
        assertEquals("/tts" to """{"message":"안녕하세요"}""", request.path to request.body.readUtf8())
        server.shutdown()
    }
}
