package com.evviren.viscuit.tts

/**
 * ViscuitTTSGenerator
 *
 */
interface ViscuitTTSGenerator {
    /**
     * Initialize ViscuitTTSGenerator
     */
    fun init()

    /**
     * Destroy ViscuitTTSGenerator
     */
    fun destroy()

    /**
     * Checking ViscuitTTSGenerator is available state.
     * @return Availability of ViscuitTTSGenerator
     */
    fun isAvailable(): Boolean

    /**
     * Request to perform a TTS operation.
     * @param ttsText - [String] The text to be converted to TTS.
     * @param responseListener - [ViscuitTtsResponseListener] Listening to the results of the TTS process.
     */
    fun requestTTS(ttsText: String, responseListener: ViscuitTtsResponseListener)
}
