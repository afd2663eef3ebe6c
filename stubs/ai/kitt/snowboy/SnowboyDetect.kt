/*
 * Stand-in for Snowboy's hotword detector, a native engine that the JVM can't run. Only the members
 * that the project calls. RunDetection scores the audio by loudness instead of a hotword model:
 * the audio, times the gain, passes when its RMS reaches 32767 * (1 - sensitivity)^4 (about -18
 * dBFS at the project's 0.41) and then returns 1; a quieter buffer returns 0, and one under an
 * RMS of 100 returns -2 (silence), as Snowboy's codes do. The resource and model paths are kept
 * for the engine they stand for and not read.
 */
package ai.kitt.snowboy

import kotlin.math.pow
import kotlin.math.sqrt

class SnowboyDetect(private val resourceFilename: String, private val modelFilename: String) {
    private var mSensitivity = 0.5
    private var mGain = 1f

    fun SetSensitivity(sensitivity: String) {
        mSensitivity = sensitivity.toDouble()
    }

    fun SetAudioGain(gain: Float) {
        mGain = gain
    }

    fun ApplyFrontend(applyFrontend: Boolean) {}

    fun Reset(): Boolean = true

    fun RunDetection(data: ShortArray, length: Int): Int {
        if (length <= 0) return -1
        var sum = 0.0
        for (i in 0 until length) sum += (data[i] * mGain.toDouble()).pow(2)
        val rms = sqrt(sum / length)
        return when {
            rms >= 32767 * (1 - mSensitivity).pow(4) -> 1
            rms < 100 -> -2
            else -> 0
        }
    }
}
