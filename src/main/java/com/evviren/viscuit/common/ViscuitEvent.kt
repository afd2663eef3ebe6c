/*
 * Enumerates event kinds. Each constant's ordinal becomes the Message.what code that the event bus
 * matches when filtering.
 */
package com.evviren.viscuit.common

enum class ViscuitEvent {
    DEEPLEARNING_MODEL_PREPARED,
    ASR_STATE_CHANGED,
    VR_STATE_ERROR_OCCURRED,
    WAKEUP_STATE_CHANGED,
    STT_MESSAGE_UPDATED,
    SPEECH_RECOGNIZED,
    NLP_ANALYZED,
    NLP_ERROR_OCCURRED,
    NLP_MODULE_READY,
    STT_MESSAGE_SET,
    START_SPEECH_LISTENING,
    CANCEL_SPEECH_LISTENING,
    START_WUW_LISTENING
}
