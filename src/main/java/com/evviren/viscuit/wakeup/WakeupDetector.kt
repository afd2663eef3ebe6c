/*
 * Common base for wake-word detectors: each operation is a no-op by default and the
 * callback-taking init reports success, so subclasses override only the steps they support.
 */
package com.evviren.viscuit.wakeup

import android.content.Context
import android.media.AudioManager

abstract class WakeupDetector constructor(context: Context, callback: WakeupCallback) {
    private val context: Context = context
    open fun init(audioRecordingCallback: AudioManager.AudioRecordingCallback): Boolean {
        return true
    }

    open fun init() {}
    open fun start() {}

    open fun executeWweDetect() {}
    open fun stopAll() {}
    open fun stopWweDetect() {}
}
