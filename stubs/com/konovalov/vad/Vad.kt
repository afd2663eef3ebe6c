/*
 * Replacement for the outside library "android-vad" (com.konovalov.vad, voice activity
 * detection), written from the project's calls: Vad(config), start(), stop() and
 * isSpeech(audio). It does a real, energy-based detection: the buffer is cut into frames of the
 * configured size, a frame is speech when its RMS (16-bit scale) reaches a threshold that rises
 * with the mode, and the buffer is speech when at least half of its frames are. isSpeech works
 * only between start() and stop().
 */
package com.konovalov.vad

import kotlin.math.sqrt

class Vad(private val config: VadConfig) {

    @Volatile
    private var running = false

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }

    fun isSpeech(audio: ShortArray): Boolean {
        check(running) { "Vad is not started" }
        if (audio.isEmpty()) return false
        val threshold = when (config.mode) {
            VadConfig.Mode.NORMAL -> 300.0
            VadConfig.Mode.LOW_BITRATE -> 450.0
            VadConfig.Mode.AGGRESSIVE -> 650.0
            VadConfig.Mode.VERY_AGGRESSIVE -> 900.0
        }
        val frameSize = config.frameSize.value
        var frames = 0
        var speechFrames = 0
        for (from in audio.indices step frameSize) {
            val to = minOf(from + frameSize, audio.size)
            var sum = 0.0
            for (i in from until to) sum += audio[i].toDouble() * audio[i]
            frames++
            if (sqrt(sum / (to - from)) >= threshold) speechFrames++
        }
        return speechFrames * 2 >= frames
    }
}
