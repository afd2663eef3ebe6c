/*
 * Receives wake-word events from a WakeupDetector; every hook does nothing by default, so
 * subclasses override only what they need.
 */
package com.evviren.viscuit.wakeup

abstract class WakeupCallback {

    /**
     * Called when a wakeup has been detected
     */
    open fun onWakeupDetected() {}

    /**
     * Called when the [WakeupDetector] has been start listeing for wakeup
     */
    open fun onWakeupDetectorStart() {}

    /**
     * Called when the [WakeupDetector] has been stop to listen for wakeup
     */
    open fun onWakeupDetectorStop() {}
}
