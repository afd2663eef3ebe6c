/*
 * Callback contract for listening start and finish, errors, speech-to-text updates, NLP results
 * and wakeup state changes.
 */
package com.evviren.viscuit.core

import com.evviren.viscuit.api.ViscuitError
import com.evviren.viscuit.wakeup.WakeupState

interface ViscuitEventListener {
    fun onListeningStarted()
    fun onListeningFinished()
    fun onErrorOccurred(error: ViscuitError)
    fun onSttMessageUpdated(sttMessage: String)
    fun onNlpAnalyzed(result: String)
    fun onWakeupStateChanged(state: WakeupState)
}
