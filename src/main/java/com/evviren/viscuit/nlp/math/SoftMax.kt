/*
 * Turns raw scores into a probability distribution, overwriting the input array and returning that
 * same array.
 */
package com.evviren.viscuit.nlp.math

import kotlin.math.exp

class SoftMax (
    private val params : FloatArray
) {

    /**
     * For example, [0, ln 3] becomes [1, 3] with a sum of 4, which gives [0.25, 0.75].
     */
    fun getValue() : FloatArray {
        var sum = 0.0F;
        for (i in params.indices) {
            params[i] = exp(params[i]);
            sum += params[i];
        }

        // Fall back to a uniform distribution when the sum is not usable
        if (sum.isNaN() || sum < 0.0F) {
            for (i in params.indices) {
                // Each of n entries gets 1/n, so three entries become 1/3 each.
                params[i] = (1.0 / params.size).toFloat();
            }
        } else {
            for (i in params.indices) {
                params[i] /= sum;
            }
        }

        return params;
    }
}
