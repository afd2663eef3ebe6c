/*
 * Lists the failure codes the library reports to its callers; most ASR_ values mirror the platform
 * SpeechRecognizer error codes, and the last two report NLP components that are unavailable.
 */
package com.evviren.viscuit.api

/**
 * AndroidSpeechRecognizer maps any platform error code it does not list to UNKNOWN_ERROR, so a new
 * constant here is never reported until that mapping returns it.
 */
enum class ViscuitError {
    /** 알 수 없는 오류 */
    UNKNOWN_ERROR,

    /** Viscuit 초기화 및 사용 준비 안된 상태 */
    VISCUIT_NOT_READY,

    /** ASR 객체가 null */
    ASR_IS_NULL,

    /** ASR 객체를 사용할 수 없는 상태 */
    ASR_IS_NOT_AVAILABLE,

    /** 음성 녹음을 위한 권한 획득 실패 */
    NO_AUDIO_RECORDING_PERMISSION,

    /** 네트워크 시간 초과 */
    ASR_NETWORK_TIMEOUT,

    /** 네트워크 에러 */
    ASR_ERROR_NETWORK,

    /** 오디오 녹음 에러 */
    ASR_ERROR_AUDIO,

    /** 서버 에러 */
    ASR_ERROR_SERVER,

    /** 클라이언트 에러 */
    ASR_ERROR_CLIENT,

    /** ASR에 전달할 음성 데이터 부족 */
    ASR_SPEECH_TIMEOUT,

    /** ASR 결과 없음 */
    ASR_NO_MATCH,

    /** ASR 작업 중 */
    ASR_RECOGNIZER_BUSY,

    /** 권한 부족 */
    ASR_INSUFFICIENT_PERMISSIONS,

    /** ASR 클라이언트가 너무 많은 요청을 보냈음 */
    ASR_TOO_MANY_REQUESTS,

    /** ASR 서버와 연결이 끊김 */
    ASR_SERVER_DISCONNECTED,

    /** 지원하지 않는 ASR 언어 */
    ASR_LANGUAGE_NOT_SUPPORTED,

    /** ASR 언어 사용 불가 */
    ASR_LANGUAGE_UNAVAILABLE,

    /** NER 사용 불가 */
    NER_NLP_IS_NOT_AVAILABLE,

    /** 분류 NLP 사용 불가 */
    CLASSIFICATION_NLP_IS_NOT_AVAILABLE,

}
