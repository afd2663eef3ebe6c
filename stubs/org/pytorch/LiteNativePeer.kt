/*
 * Stand-in for PyTorch Lite's native peer (org.pytorch.LiteNativePeer, which LiteModuleLoader.load
 * creates), whose runtime exists only as an Android native library. Instead of a network it runs a
 * frame classifier read from the model file, so that the recognizer's token ids are computed from
 * the audio.
 *
 * Model file (text, '#' starts a comment): the first number is the frame length in samples; each
 * further line is "<rms> <token id>": a frame whose RMS on the 16-bit scale (the float audio times
 * 32767) reaches <rms> gives that token id, the highest reached level winning, and a quieter frame
 * gives 0 (<pad>). forward takes the float audio tensor [1, N] and returns an int64 tensor [1, F]
 * with one id per frame.
 */
package org.pytorch

import java.io.File
import kotlin.math.sqrt

class LiteNativePeer(modelPath: String, extraFiles: Map<String, String>?, device: Device) : INativePeer {
    private val mFrameLength: Int
    private val mLevels: List<Pair<Double, Long>>

    init {
        val lines = File(modelPath).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        require(lines.isNotEmpty()) { "empty model file: $modelPath" }
        mFrameLength = lines[0].toInt()
        mLevels = lines.drop(1).map { line ->
            val (rms, id) = line.split(Regex("\\s+"))
            rms.toDouble() to id.toLong()
        }.sortedBy { it.first }
    }

    override fun resetNative() {}

    override fun forward(vararg inputs: IValue): IValue {
        val audio = inputs[0].toTensor().dataAsFloatArray
        val frames = audio.size / mFrameLength
        val ids = LongArray(frames) { f ->
            var sum = 0.0
            for (i in f * mFrameLength until (f + 1) * mFrameLength) sum += (audio[i] * 32767.0).let { it * it }
            val rms = sqrt(sum / mFrameLength)
            mLevels.lastOrNull { rms >= it.first }?.second ?: 0L
        }
        return IValue.from(Tensor.fromBlob(ids, longArrayOf(1, frames.toLong())))
    }

    override fun runMethod(methodName: String, vararg inputs: IValue): IValue {
        require(methodName == "forward") { "unknown method: $methodName" }
        return forward(*inputs)
    }
}
