/*
 * Finds the index and value of the largest element in a float array.
 */
package com.evviren.viscuit.nlp.math

class ArgMax(
    private var params : FloatArray
) {

    fun getResult() : Pair<Int, Float> {
        var index = 0;
        for (i in params.indices) {
            // Strict comparison keeps the first index on ties, so [2, 5, 5] gives (1, 5).
            if (params[index] < params[i])
                index = i;
        }

        return Pair(
            index,
            params[index]
        )
    }

}
