/*
 * Routes recognized speech to natural-language analysis and publishes one combined JSON result as
 * an NLP_ANALYZED event. A speech event goes first to an optional custom recognizer, and only if
 * that finds nothing does the classification model run. When the NER feature flag is on, the
 * classification callback rewrites the sentence for its domain and passes it to the NER model.
 * Both callbacks store their output as tasks, and checkNlpResult emits only once every required
 * task belongs to the currently activated message. init must run first, because it creates the NER
 * model and subscribes to the events that drive everything else.
 */
package com.evviren.viscuit.nlp

import android.content.Context
import android.os.Bundle

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.common.Constant
import com.evviren.viscuit.common.ManagerInterface
import com.evviren.viscuit.common.ViscuitEvent
import com.evviren.viscuit.common.ViscuitEventBus
import com.evviren.viscuit.config.ViscuitConfig
import com.evviren.viscuit.config.ViscuitModule
import com.evviren.viscuit.core.StatesDataStore
import com.evviren.viscuit.nlp.deeplearning.ClassificationNlp
import com.evviren.viscuit.nlp.deeplearning.NerNlp
import com.evviren.viscuit.nlp.dto.ClassifiedIntention
import com.evviren.viscuit.nlp.dto.NamedEntity
import com.evviren.viscuit.nlp.dto.NlpTask
import com.evviren.viscuit.nlp.dto.PartsOfSpeech
import com.evviren.viscuit.util.LogUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Acts as its own model listener, so the model callbacks below arrive on this instance.
 */
class NlpManager(private val context: Context, private val coroutineScope: CoroutineScope) :
    ManagerInterface, ViscuitNlpListener {
    /**
     * Built in the constructor, so unlike the NER model it exists even before init.
     */
    private val mClassificationNlp: ViscuitNlp
    /**
     * Stays null unless the NER feature flag was on when init ran.
     */
    private var mNerNlp: ViscuitNlp? = null

    /**
     * Latest result per model, tagged with its message id; checkNlpResult ignores any task whose
     * id differs from the activated message.
     */
    private var mNerNlpTask: NlpTask? = null
    private var mClassificationNlpTask: NlpTask? = null

    init {
        mClassificationNlp = ClassificationNlp(context, this)
    }

    override fun init() {
        LogUtil.d("init")

        val configType = ViscuitModule.getViscuitConfigType()
        // The flag is read again at each later use rather than cached here.
        if (ViscuitConfig.getUseFeatureTransformerNerNLP(configType)) {
            mNerNlp = NerNlp(context, this)
        }

        initEventFlow()
    }

    override fun start() {
        LogUtil.d("start")
    }

    override fun release() {
        LogUtil.d("release")

        if (mNerNlp != null)
            mNerNlp!!.destroy()

        mClassificationNlp.destroy()
    }

    /**
     * Readiness is judged by the classification model alone; the NER model's state is not checked.
     */
    override fun onNlpModuleReady() {
        if (mClassificationNlp.isAvailable()) {
            coroutineScope.launch {
                ViscuitEventBus.get().emitEvent(ViscuitEvent.NLP_MODULE_READY)
            }
        }
    }

    override fun onNerResults(messageId: String, results: Bundle) {
        LogUtil.d("message id=$messageId,results=$results")

        // Replaces any earlier NER result, so only the newest NER output is ever combined.
        mNerNlpTask = NlpTask(messageId, results)
        checkNlpResult()
    }

    override fun onClassificationResults(messageId: String, results: Bundle) {
        LogUtil.d("message id=$messageId, results=$results")

        mClassificationNlpTask = NlpTask(messageId, results)

        // A missing "sentence" key gives an empty string to the NER step.
        val sentence = results.getString("sentence") ?: ""
        if (ViscuitConfig.getUseFeatureTransformerNerNLP(ViscuitModule.getViscuitConfigType())) {
            val postProcessedSentence = postProcess(sentence)
            LogUtil.d("postProcessedSentence : "+postProcessedSentence)
            // With NER on, completion waits for onNerResults; if mNerNlp is null, no inference
            // runs and nothing is emitted for this message; a model that is not loaded reports
            // NER_NLP_IS_NOT_AVAILABLE instead.
            mNerNlp?.let {
                if (it.isAvailable()) it.inference(messageId, postProcessedSentence)
                else emitError(messageId, ViscuitError.NER_NLP_IS_NOT_AVAILABLE)
            }
        } else {
            checkNlpResult()
        }
    }

    private fun postProcess(sentence: String): String {
        // Reads the classification task stored just before this call; without a classification the
        // sentence passes through unchanged.
        val classification =
            mClassificationNlpTask?.result?.getParcelable<ClassifiedIntention>("classifiedIntention")
                ?: return sentence

        // Heater and air-conditioner domains come first, so a classification listing both a
        // climate domain and weather gets only the temperature rewrite.
        if (classification.domain.contains(Constant.DOMAIN_HEATER) || classification.domain.contains(Constant.DOMAIN_AIR_CONDITIONER)) {
            return postProcessTemperature(sentence)
        }

        if (classification.domain.contains(Constant.DOMAIN_WEATHER) || classification.domain.contains(Constant.DOMAIN_SCHEDULE)) {
            return postProcessDate(sentence)
        }

        return sentence
    }

    private fun postProcessTemperature(sentence: String): String {
        // Rewrites only sentences containing the degree marker "도"; others are returned as they
        // are.
        return if (sentence.contains(SentencePostProcessor.filterTemperature)) {
            SentencePostProcessor.postProcessTemperature(sentence)
        } else {
            sentence
        }
    }

    private fun postProcessDate(sentence: String): String {
        // The month marker is matched with a leading space, so " 월" must stand as its own word to
        // trigger the month rewrite.
        val step1 = if (sentence.contains(SentencePostProcessor.filterMonth)) {
            SentencePostProcessor.postProcessMonth(sentence)
        } else {
            sentence
        }

        // Checks the month-rewritten text, so the day rewrite sees and may further change step1's
        // output.
        return if (step1.contains(SentencePostProcessor.filterDate)) {
            SentencePostProcessor.postProcessDate(step1)
        } else {
            step1
        }
    }

    private fun initEventFlow() {
        coroutineScope.launch {
            // The payload is cast to Bundle; any other type throws inside the subscriber.
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.SPEECH_RECOGNIZED) { data ->
                speechRecognized(data as Bundle)
            }
        }

        coroutineScope.launch {
            // Models start only after this event, so inference requests made before it depend on
            // each model's own handling.
            ViscuitEventBus.get().subscribeEvent(ViscuitEvent.DEEPLEARNING_MODEL_PREPARED) {
                mClassificationNlp.start()

                if (ViscuitConfig.getUseFeatureTransformerNerNLP(ViscuitModule.getViscuitConfigType())) {
                    mNerNlp!!.start()
                }
            }
        }
    }

    private fun speechRecognized(dataBundle: Bundle) {
        // Missing keys become empty strings, so an absent id can still flow through to the models.
        val messageId = dataBundle.getString("message-id", "")
        val stt = dataBundle.getString("stt", "")
        LogUtil.d("message id=$messageId,stt=$stt")

        var completed = false

        // A configured custom recognizer takes precedence; deep learning runs only when it returns
        // no directive.
        val customNlpManager = ViscuitModule.customNlpManager
        if (customNlpManager != null) {
            completed = doCustomNlp(messageId, stt, customNlpManager)
        }

        if (!completed) {
            doDeepLearningNlp(messageId, stt)
        }
    }

    private fun doCustomNlp(
        messageId: String,
        stt: String,
        customNlpManager: CustomNlpManager
    ): Boolean {
        LogUtil.d("message id=$messageId,stt=$stt")

        // A null directive means no custom match, and false sends the caller on to the
        // deep-learning path.
        val directive = customNlpManager.doCustomRecognition(stt) ?: return false
        LogUtil.d("found Directive=$directive")

        // The directive pair holds the classification first and an optional named-entity list
        // second.
        val classification = directive.first as ClassifiedIntention
        val neSlots = directive.second
        LogUtil.d("ne-slots=$neSlots")

        LogUtil.d("domain=${classification.domain}, intention = ${classification.intent}")

        val interpretationsResult = JsonObject()

        val domainsArray = JsonArray()
        for (domain in classification.domain) {
            domainsArray.add(domain)
        }
        interpretationsResult.add("Domains", domainsArray)

        val intentionsArray = JsonArray()
        for (intent in classification.intent) {
            intentionsArray.add(intent)
        }
        interpretationsResult.add("Intentions", intentionsArray)

        // The "Ne-slots" key is left out entirely when the directive carries no entity list.
        neSlots?.let {
            val neSlotsArray = JsonArray()
            for (neSlot in neSlots) {

                val neSlotsItem = JsonObject()
                neSlotsItem.addProperty("Token", neSlot.token)
                neSlotsItem.addProperty("Tag", neSlot.tag)

                neSlotsArray.add(neSlotsItem)
            }
            interpretationsResult.add("Ne-slots", neSlotsArray)
        }

        val result = JsonObject()
        result.addProperty("MessageId", messageId)
        // Unlike the deep-learning result, this one includes the original "Sentence".
        result.addProperty("Status", getNlpStatus(classification.domain.size))
        result.addProperty("Sentence", stt)
        result.add("Interpretations", interpretationsResult)

        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.NLP_ANALYZED, result.toString())
        }

        return true
    }

    private fun doDeepLearningNlp(messageId: String, stt: String) {
        LogUtil.d("message id=$messageId,stt=$stt")

        // Only the NER task is cleared; a stale classification task stays but cannot match a new
        // activated message id.
        clearNlpTask()
        mClassificationNlp.inference(messageId, stt)
    }

    private fun checkUseFeatureTransformerNerNlp(): Boolean {
        val configType = ViscuitModule.getViscuitConfigType()
        return ViscuitConfig.getUseFeatureTransformerNerNLP(configType)
    }

    private fun checkNlpResult() {
        // Completion is judged against the message the state store marks active, not the id of the
        // callback that triggered this check.
        val messageId = StatesDataStore.get().activatedMessageId()

        // A task counts as done only if its id matches and its Bundle holds at least one entry.
        var isNerNlpDone =
            mNerNlpTask?.messageId == messageId && mNerNlpTask?.result?.isEmpty() == false
        val isClsNlpDone =
            mClassificationNlpTask?.messageId == messageId && mClassificationNlpTask?.result?.isEmpty() == false

        // 종료 조건1: 사용 설정이 켜져 있고, Feature Transformer NER Result가 있어야 함.
        if (!isNerNlpDone && checkUseFeatureTransformerNerNlp()) {
            LogUtil.i("wating for NER NLP Done")
            return
        }

        // 종료 조건2: Classification API Result가 있어야 함.
        if (!isClsNlpDone) {
            LogUtil.d("wating for Classification NLP Done")
            return
        }

        LogUtil.d("All NLP Process Completed")

        val classification =
            mClassificationNlpTask?.result?.getParcelable<ClassifiedIntention>("classifiedIntention")

        // Ends without emitting anything when the Bundle lacks the "classifiedIntention" entry.
        if (classification == null) {
            LogUtil.e("Wrong classification result (null)")
            return
        }

        // Either list may be null when the NER task or its key is absent; the null checks below
        // then omit that section.
        val neSlots =
            mNerNlpTask?.result?.getParcelableArrayList<NamedEntity>("Ne-slots")
        val nouns =
            mNerNlpTask?.result?.getParcelableArrayList<PartsOfSpeech>("Nouns")

        LogUtil.d("domain=${classification.domain}, intention = ${classification.intent}")
        LogUtil.d("ne-slots=$neSlots, nouns=$nouns")

        val interpretationsResult = JsonObject()

        val domainArray = JsonArray()
        for (domain in classification.domain) {
            domainArray.add(domain)
        }

        val intentionArray = JsonArray()
        for (intent in classification.intent) {
            intentionArray.add(intent)
        }

        interpretationsResult.add("Domains", domainArray)
        interpretationsResult.add("Intentions", intentionArray)

        // Entity and noun sections appear only when the flag is on and the lists exist.
        if (checkUseFeatureTransformerNerNlp() && neSlots != null) {
            val neSlotArray = JsonArray()
            for (neSlot in neSlots) {
                val neSlotItem = JsonObject()
                neSlotItem.addProperty("Token", neSlot.token)
                neSlotItem.addProperty("Tag", neSlot.tag)
                neSlotArray.add(neSlotItem)
            }
            interpretationsResult.add("Ne-slots", neSlotArray)
        }

        if (checkUseFeatureTransformerNerNlp() && nouns != null) {
            val nounArray = JsonArray()
            for (noun in nouns) {
                val nounItem = JsonObject()
                nounItem.addProperty("Morph", noun.morph)
                nounItem.addProperty("Pos", noun.pos)
                nounArray.add(nounItem)
            }
            interpretationsResult.add("Nouns", nounArray)
        }

        val result = JsonObject()
        result.addProperty("MessageId", messageId)
        result.addProperty("Status", getNlpStatus(classification.domain.count { it != "Unspecified" }))
        // No "Sentence" field here, unlike the custom result.
        result.add("Interpretations", interpretationsResult)

        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.NLP_ANALYZED, result.toString())
        }
    }

    /**
     * Maps the domain count to a status: an empty list gives "Unspecified", one domain gives
     * "Success", and two or more give "Duplicated".
     */
    private fun getNlpStatus(domainSize: Int): String {
        return when (domainSize) {
            0 -> "Unspecified"
            1 -> "Success"
            else -> "Duplicated"
        }
    }

    /**
     * Packs the message id and the serializable error into a Bundle for the NLP_ERROR_OCCURRED
     * event.
     */
    private fun emitError(messageId: String, error: ViscuitError) {
        val data = Bundle()
        data.putString("message-id", messageId)
        data.putSerializable("error", error)

        coroutineScope.launch {
            ViscuitEventBus.get().emitEvent(ViscuitEvent.NLP_ERROR_OCCURRED, data)
        }
    }

    private fun clearNlpTask() {
        mNerNlpTask = null
    }
}
