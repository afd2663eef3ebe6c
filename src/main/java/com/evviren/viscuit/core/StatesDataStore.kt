/*
 * Keeps the id of the currently active message in one process-wide object: setMessageId overwrites
 * it and activatedMessageId reads it back, starting from an empty string.
 */
package com.evviren.viscuit.core

import com.evviren.viscuit.util.LogUtil

/**
 * This class represents a singleton object `StatesDataStore` which stores state data.
 *
 * @property currentMessageId current activated message id
 */
object StatesDataStore {
    private var currentMessageId: String = ""

    /**
     * HOLDER.instance is the object itself, so get() returns the same StatesDataStore each time.
     */
    @Synchronized
    fun get(): StatesDataStore {
        return HOLDER.instance
    }

    fun setMessageId(messageId: String) {
        LogUtil.d("set message id=${messageId}")
        currentMessageId = messageId
    }

    fun activatedMessageId(): String {
        return currentMessageId
    }

    private object HOLDER {
        val instance = StatesDataStore
    }
}
