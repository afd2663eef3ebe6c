/*
 * Pairs a message id with its result Bundle; toString reports only the number of keys, not their
 * contents.
 */
package com.evviren.viscuit.nlp.dto

import android.os.Bundle

data class NlpTask(
    val messageId : String,
    val result : Bundle
) {
    override fun toString() : String {
        return "messageId=${this.messageId}" +
                ",result keys=${this.result.keySet().size}"
    }
}
