/*
 * Stand-in for TensorFlow Lite's Interpreter, whose runtime exists only as an Android native
 * library. It runs a tiny table model instead of a network, computed from its inputs and the model
 * file, with only the members that the project calls.
 *
 * Model file (little endian): an int32 row width W, then float32 rows of W values each.
 * - Int inputs: the input whose largest value is highest holds the token ids (the others, such as
 *   attention masks, are read but unused); id k selects row k, and an id past the table gives a row
 *   of zeros. A [1][W] output receives the sum of the rows of all ids; a [1][T][W] output, or a
 *   FloatBuffer, receives one row per position.
 * - A float input of shape [1][T][M] (an array, or a ByteBuffer shaped by resizeInput) is
 *   multiplied frame by frame with the table read as M rows of W, giving T frames of W values.
 * getOutputTensor(0).shape() then reports [1, T, W] of the last run, or, after resizeInput to
 * [1][T][M] and allocateTensors, of the run to come.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        var numThreads = 1
            private set

        fun setNumThreads(numThreads: Int): Options {
            this.numThreads = numThreads
            return this
        }
    }

    class OutputTensor(private val mShape: IntArray) {
        fun shape(): IntArray = mShape.clone()
    }

    private val mWidth: Int
    private val mRows: Array<FloatArray>
    private var mInputShape: IntArray? = null
    private var mOutputShape = intArrayOf()
    private var mClosed = false

    init {
        val buffer = model.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        buffer.rewind()
        mWidth = buffer.int
        require(mWidth > 0) { "model row width must be positive: $mWidth" }
        mRows = Array(buffer.remaining() / (4 * mWidth)) { FloatArray(mWidth) { buffer.float } }
    }

    fun resizeInput(index: Int, shape: IntArray) {
        if (index == 0) mInputShape = shape.clone()
    }

    fun allocateTensors() {
        mInputShape?.takeIf { it.size == 3 }?.let { mOutputShape = intArrayOf(1, it[1], mWidth) }
    }

    fun getOutputTensor(index: Int): OutputTensor = OutputTensor(mOutputShape)

    fun run(input: Any, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!mClosed) { "Interpreter was closed" }
        val frames = inputs.firstNotNullOfOrNull { floatFrames(it) }
        val rows = frames?.map { frame ->
            require(frame.size <= mRows.size) { "frame width ${frame.size} exceeds the table's ${mRows.size} rows" }
            FloatArray(mWidth) { w -> frame.indices.fold(0f) { sum, m -> sum + frame[m] * mRows[m][w] } }
        } ?: tokenIds(inputs).map { id -> mRows.getOrNull(id) ?: FloatArray(mWidth) }
        mOutputShape = intArrayOf(1, rows.size, mWidth)
        write(rows, outputs[0] ?: throw IllegalArgumentException("no output 0"))
    }

    fun close() {
        mClosed = true
    }

    private fun floatFrames(input: Any): List<FloatArray>? {
        if (input is ByteBuffer) {
            val shape = mInputShape ?: throw IllegalStateException("resizeInput must shape a ByteBuffer input")
            val floats = input.duplicate().order(input.order()).also { it.rewind() }.asFloatBuffer()
            val width = shape.last()
            return List(shape.fold(1) { a, b -> a * b } / width) { FloatArray(width) { floats.get() } }
        }
        val batch = (input as? Array<*>)?.firstOrNull() as? Array<*> ?: return null
        return batch.filterIsInstance<FloatArray>().takeIf { it.size == batch.size }
    }

    private fun tokenIds(inputs: Array<Any>): IntArray {
        val candidates = inputs.mapNotNull { input ->
            when {
                input is IntArray -> input
                input is Array<*> && input.firstOrNull() is IntArray -> input[0] as IntArray
                else -> null
            }
        }
        return candidates.maxByOrNull { it.maxOrNull() ?: Int.MIN_VALUE }
            ?: throw IllegalArgumentException("no int input holds token ids")
    }

    private fun write(rows: List<FloatArray>, output: Any) {
        when {
            output is FloatBuffer -> rows.forEach { row -> output.put(row, 0, minOf(row.size, output.remaining())) }
            output is Array<*> && output.firstOrNull() is FloatArray -> {
                val sum = output[0] as FloatArray
                for (row in rows) for (w in 0 until minOf(sum.size, row.size)) sum[w] += row[w]
            }
            output is Array<*> && output.firstOrNull() is Array<*> -> {
                val positions = output[0] as Array<*>
                for (t in 0 until minOf(positions.size, rows.size)) {
                    val target = positions[t] as FloatArray
                    rows[t].copyInto(target, 0, 0, minOf(target.size, rows[t].size))
                }
            }
            else -> throw IllegalArgumentException("unsupported output ${output.javaClass}")
        }
    }
}
