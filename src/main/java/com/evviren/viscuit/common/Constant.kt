/*
 * Collects fixed Korean text labels for domains and intents as compile-time constants. Because
 * they are const val, their values are copied into each caller at compile time, so an edit takes
 * effect only after those callers are recompiled.
 */
package com.evviren.viscuit.common

/**
 * Holds only constants and no state, so every reference resolves to the same fixed text.
 */
object Constant {
    /**
     * Domain labels come first. Every value in this object is distinct, so exact string equality
     * can tell any two of them apart.
     */
    const val DOMAIN_WEATHER =                      "날씨"
    const val DOMAIN_HEATER =                       "차량 히터"
    const val DOMAIN_AIR_CONDITIONER =              "차량 에어컨"
    const val DOMAIN_VENTILATION_MODE =             "차량 송풍모드"
    const val DOMAIN_INTERNAL_AIR_CIRCULATION =     "차량 내부순환모드"
    const val DOMAIN_NAVIGATION =                   "내비게이션"
    const val DOMAIN_INSURANCE_CALL =               "차량 보험사 연락"
    const val DOMAIN_HEAT_SEAT =                    "열선시트"
    const val DOMAIN_COOLING_SEAT =                 "통풍시트"
    const val DOMAIN_RADIO =                        "라디오"
    const val DOMAIN_MUSIC =                        "음악"
    const val DOMAIN_ENGINE_OIL =                   "엔진오일"
    const val DOMAIN_BLACKBOX =                     "블랙박스"
    const val DOMAIN_FUEL_LEVEL =                   "기름양"
    const val DOMAIN_AUTONOMOUS_DRIVING =           "차량 자율 주행 모드"
    const val DOMAIN_CALLING =                      "전화"
    const val DOMAIN_MESSAGE =                      "문자"
    const val DOMAIN_SCHEDULE =                     "일정"
    const val DOMAIN_MODE =                         "모드 설정"
    const val DOMAIN_DISPLAY_POWER =                "디스플레이 전원"
    const val DOMAIN_SHOW_MENU =                    "메뉴 화면"

    /**
     * The first five intent labels begin with the text of DOMAIN_NAVIGATION followed by a space. A
     * startsWith or contains check against that domain would also accept them, while exact
     * equality keeps them separate.
     */
    const val INTENT_FAVORITES =                    "내비게이션 즐겨찾기"
    const val INTENT_RECENT_DESTINATIONS =          "내비게이션 최근 목적지"
    const val INTENT_DESTINATION_SEARCH =           "내비게이션 목적지 검색"
    const val INTENT_CANCEL_ROUTE_GUIDANCE =        "내비게이션 경로취소"
    const val INTENT_ETA_CALCULATION =              "내비게이션 도착예정"
    const val INTENT_DAILY =                        "일간"
    const val INTENT_WEEKLY =                      "주간"
    const val INTENT_LOCATION =                     "특정장소"
    const val INTENT_UP =                           "올리기"
    const val INTENT_DOWN =                         "내리기"
    const val INTENT_TEMPERATURE =                  "온도"
    const val INTENT_INTENSITY =                    "세기"
    const val INTENT_STEP =                         "단계"
    const val INTENT_DIRECTION =                    "방향"
    const val INTENT_MINIMUM =                      "최소"
    const val INTENT_MAXIMUM =                      "최대"
    const val INTENT_ROW1_LEFT =                    "운전석"
    const val INTENT_ROW1_RIGHT =                   "조수석"
    const val INTENT_TURN_OFF =                     "끄기"
    const val INTENT_TURN_ON =                      "켜기"
    const val INTENT_SETTING =                      "설정하기"
    const val INTENT_NEXT =                         "다음"
    const val INTENT_PREVIOUS =                     "이전"
}
