/*
 * Replacement for the outside library "android-vad" (com.konovalov.vad, voice activity
 * detection), written from the project's calls: the settings built with VadConfig.newBuilder()
 * and read by Vad. Only the members the project calls.
 */
package com.konovalov.vad

/**
 * This stub's Vad reads only frameSize and mode. The library also hands sampleRate to its WebRTC
 * detector and times its continuous-speech callbacks with the two durations.
 */
class VadConfig private constructor(
    val sampleRate: SampleRate,
    val frameSize: FrameSize,
    val mode: Mode,
    val silenceDurationMillis: Int,
    val voiceDurationMillis: Int,
) {

    enum class SampleRate(val value: Int) {
        SAMPLE_RATE_8K(8000),
        SAMPLE_RATE_16K(16000),
        SAMPLE_RATE_32K(32000),
        SAMPLE_RATE_48K(48000),
    }

    enum class FrameSize(val value: Int) {
        FRAME_SIZE_80(80),
        FRAME_SIZE_160(160),
        FRAME_SIZE_240(240),
        FRAME_SIZE_320(320),
        FRAME_SIZE_480(480),
        FRAME_SIZE_640(640),
        FRAME_SIZE_960(960),
        FRAME_SIZE_1440(1440),
    }

    enum class Mode {
        NORMAL,
        LOW_BITRATE,
        AGGRESSIVE,
        VERY_AGGRESSIVE,
    }

    class Builder internal constructor() {
        private var sampleRate = SampleRate.SAMPLE_RATE_16K
        private var frameSize = FrameSize.FRAME_SIZE_160
        private var mode = Mode.NORMAL
        private var silenceDurationMillis = 300
        private var voiceDurationMillis = 300

        fun setSampleRate(sampleRate: SampleRate) = apply { this.sampleRate = sampleRate }
        fun setFrameSize(frameSize: FrameSize) = apply { this.frameSize = frameSize }
        fun setMode(mode: Mode) = apply { this.mode = mode }
        fun setSilenceDurationMillis(millis: Int) = apply { silenceDurationMillis = millis }
        fun setVoiceDurationMillis(millis: Int) = apply { voiceDurationMillis = millis }

        fun build() = VadConfig(sampleRate, frameSize, mode, silenceDurationMillis, voiceDurationMillis)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
