/*
 * Applies the logistic sigmoid to each of the leading entries of the stored array.
 */
package com.evviren.viscuit.nlp.math

import kotlin.math.exp

class Sigmoid(
    input : FloatArray
) {
    private val params : FloatArray = input

    /**
     * numberEntries must not exceed the input size, and each output is 1/(1+e^-x), so 0 maps to
     * 0.5.
     */
    fun getResult(numberEntries : Int) : FloatArray {
        return FloatArray(numberEntries) { index ->
            this.sigmoid(this.params[index])
        }
    }

    private fun sigmoid(x : Float) : Float {
        return (1.0F / (1.0F + exp(-x)))
    }
}
