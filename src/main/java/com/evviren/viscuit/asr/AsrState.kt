/*
 * Lifecycle states of a speech recognizer, from creation through listening to finished or error.
 */
package com.evviren.viscuit.asr

enum class AsrState {
    /** 객체 생성되어 음성인식 아직 사용안함 */
    INITIALIZED,

    /** 음성인식 시작하고 아직 끝나지 않은 상태 */
    LISTENING_STARTED,

    /** 음성인식 끝났으나 아직 다른 음성인식 시작하지 않은 상태 */
    LISTENING_FINISHED,

    /** ASR 오류 발생 상태 */
    ERROR,

}
