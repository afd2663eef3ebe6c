/*
 * Lists the three states a wake-word detection run can be in.
 */
package com.evviren.viscuit.wakeup

enum class WakeupState {
    RUNNING, DETECTED, STOPPED
}
