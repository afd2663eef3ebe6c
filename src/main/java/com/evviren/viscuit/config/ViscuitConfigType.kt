/*
 * Deployment presets that ViscuitConfig maps to model files and speech engines.
 */
package com.evviren.viscuit.config

enum class ViscuitConfigType {
    VISCUIT_FOR_ARO,
    VISCUIT_FOR_CCOCKPIT,
}
