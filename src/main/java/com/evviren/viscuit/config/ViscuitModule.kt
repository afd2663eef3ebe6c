/*
 * Holds process-wide singleton settings: app name, config type, notification text, wake-up word
 * and threshold, and an optional CustomNlpManager. Most fields have private setters and change
 * only through init or the setter methods. Until init runs, viscuitConfigType stays
 * VISCUIT_FOR_ARO.
 */
package com.evviren.viscuit.config

import com.evviren.viscuit.nlp.CustomNlpManager

object ViscuitModule {
    private const val DEFAULT_WAKEUP_WORD = "aroya"

    var appName: String = "appName"
        private set

    // config type
    var viscuitConfigType: ViscuitConfigType = ViscuitConfigType.VISCUIT_FOR_ARO
        @JvmName("viscuitConfigType") get
        private set

    fun getViscuitConfigType(): ViscuitConfigType = viscuitConfigType

    fun init(_appName: String,
             configType: ViscuitConfigType
    ) {
        appName = _appName
        viscuitConfigType = configType
    }

    // Notification
    var notificationTitle: String = "VISCUIT"
        private set
    var notificationMessage: String = "Viscuit service is running..."
        private set
    fun setNotificationTitleMessage(title: String, message: String) {
        notificationTitle = title
        notificationMessage = message
    }

    // Wakeup word
    var wakeupWord: String = DEFAULT_WAKEUP_WORD

    /**
     * Stays null until setCustomNlpManager is called, and no method sets it back to null.
     */
    var customNlpManager: CustomNlpManager? = null
        private set

    fun setCustomNlpManager(_customNlpManager: CustomNlpManager) {
        customNlpManager = _customNlpManager
    }

    // WWE
    var wakeupWordThresholdSensibility = 7
}
