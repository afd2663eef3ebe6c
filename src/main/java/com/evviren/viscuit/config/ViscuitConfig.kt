/*
 * Maps each ViscuitConfigType to its speech-recognition engine, TTS mode and the model file names
 * to load, and holds the mutable wake-word engine choice. The ASR and NER name getters depend on
 * getAsrType and getUseFeatureTransformerNerNLP, so changing those switches also changes which
 * file name is returned. Any model that a config type does not use gets an empty string.
 */
package com.evviren.viscuit.config

object ViscuitConfig {

    const val ASR_ANDROID_SPEECH_RECOGNIZER = "ANDROID_SPEECH_RECOGNIZER"
    const val ASR_GOOGLE_CLOUD_SPEECH_RECOGNIZER = "GOOGLE_CLOUD_SPEECH_RECOGNIZER"
    const val ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO = "ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO"

    const val WWE_SNOWBOY = "WWE_SNOWBOY"
    const val WWE_POCKETSPHINX = "WWE_POCKETSPHINX"

    /// WWE
    var wakeupType: String = WWE_POCKETSPHINX
    /**
     * Both checks compare against the mutable wakeupType, so at most one is true, and neither is
     * true if wakeupType holds some other string.
     */
    fun wweSnowboyEnabled(): Boolean {
        return wakeupType == WWE_SNOWBOY
    }

    fun wwePocketSphinxEnabled(): Boolean {
        return wakeupType == WWE_POCKETSPHINX
    }

    /// TTS
    const val TTS_SERVER = "TTS_SERVER"
    const val TTS_EMBEDDED = "TTS_EMBEDDED"

    // Directory
    const val KCELECTRA_VOCAB = "KcELECTRA_vocab.txt"
    const val ASR_MODEL_DIR = "wav2vec2"
    const val NLP_CLASSIFICATION_MODEL_DIR = "classification_models"
    const val NLP_NER_MODEL_DIR = "ner_models"
    const val TTS_MODEL_DIR = "tts_models"

    // Config
    fun getClassificationModelName(configType: ViscuitConfigType): String {
        // The when has no else and covers every enum value, so adding a ViscuitConfigType will not
        // compile here until a file name is chosen for it.
        return when (configType) {
            ViscuitConfigType.VISCUIT_FOR_ARO -> "KcELECTRA-small-v2022_modu_multilabelclassification.tflite"
            ViscuitConfigType.VISCUIT_FOR_CCOCKPIT -> "KcELECTRA-base-v2022-modu-multilabel-240719.tflite"
        }
    }

    /**
     * For example, VISCUIT_FOR_ARO makes getUseFeatureTransformerNerNLP return false, so the name
     * is empty.
     */
    fun getNerModelName(configType: ViscuitConfigType) = if (getUseFeatureTransformerNerNLP(configType)) "KoELECTRA_small_v3_modu_ner_hy.tflite" else ""

    /**
     * VISCUIT_FOR_CCOCKPIT maps to ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO and gets "wav2vec2-ko-q.ptl",
     * while VISCUIT_FOR_ARO maps to the Android recognizer and gets an empty name.
     */
    fun getAsrModelName(configType: ViscuitConfigType) = if (getAsrType(configType) == ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO) "wav2vec2-ko-q.ptl" else ""

    /**
     * Unlike the when-based getters, this if/else sends every type except VISCUIT_FOR_CCOCKPIT,
     * including any added later, to the empty name.
     */
    fun getTtsModelName(configType: ViscuitConfigType) =
        if (configType == ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
            "fastspeech2_quant.tflite"
        else
            ""

    fun getVocoderModelName(configType: ViscuitConfigType) =
        if (configType == ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
            "mbmelgan.tflite"
        else
            ""

    fun getUseFeatureTransformerNerNLP(configType: ViscuitConfigType) = when (configType) {
        ViscuitConfigType.VISCUIT_FOR_ARO -> false
        ViscuitConfigType.VISCUIT_FOR_CCOCKPIT -> true
    }

    fun getAsrType(configType: ViscuitConfigType) = when (configType) {
        ViscuitConfigType.VISCUIT_FOR_ARO -> ASR_ANDROID_SPEECH_RECOGNIZER
        ViscuitConfigType.VISCUIT_FOR_CCOCKPIT -> ASR_VISCUIT_EMBEDDED_WAV2VEC2_KO
    }

    /**
     * Only VISCUIT_FOR_CCOCKPIT gets TTS_EMBEDDED, and it is also the only type with non-empty TTS
     * and vocoder model names.
     */
    fun getTtsType(configType: ViscuitConfigType) =
        if (configType == ViscuitConfigType.VISCUIT_FOR_CCOCKPIT)
            TTS_EMBEDDED
        else
            TTS_SERVER

    /**
     * The vocabulary name is the same for every config type.
     */
    fun getClassificationVocabPath() = KCELECTRA_VOCAB
}
