/*
 * Rewrites Korean number words in speech-recognition text into digits for temperatures, months and
 * days, using ordered tables that map a spoken phrase to its digit form. Each method scans its
 * table in order and replaces every occurrence of the first phrase found. It then returns at once,
 * so at most one table entry is applied per call. That is why longer phrases are listed before the
 * shorter ones they contain.
 */
package com.evviren.viscuit.nlp

import java.util.ArrayList

class SentencePostProcessor {

    companion object {
        /*
            < 기온 관련 >
            지금 몇 도 야?
            지금 몇 도 정도 야?
            지금 몇 도임?
            지금 몇 도 정도 임?
            지금 몇 도 일까?
            지금 몇 도 정도 일까?
            지금 몇 도 아니야?
            지금 몇 도 정도 아니야?
         */
        const val filterTemperature = "도"

        /**
         * Keys begin with a space, so a number word joined to the word before it isn't matched,
         * and that space is consumed: "지금 오 도야" becomes "지금5도야".
         */
        private val temperatureMap: ArrayList<Pair<String, String>> = arrayListOf(
            Pair(" 일도", "1도"), Pair(" 일 도", "1도"),
            Pair(" 이도", "2도"), Pair(" 이 도", "2도"),
            Pair(" 삼도", "3도"), Pair(" 삼 도", "3도"),
            Pair(" 사도", "4도"), Pair(" 사 도", "4도"),
            Pair(" 오도", "5도"), Pair(" 오 도", "5도"),
            Pair(" 육도", "6도"), Pair(" 육 도", "6도"),
            Pair(" 칠도", "7도"), Pair(" 칠 도", "7도"),
            Pair(" 팔도", "8도"), Pair(" 팔 도", "8도"),
            Pair(" 구도", "9도"), Pair(" 구 도", "9도"),
            Pair(" 십도", "10도"), Pair(" 십 도", "10도")
        )

        fun postProcessTemperature(sentence: String) : String {
            for (item in temperatureMap) {
                if (sentence.contains(item.first)) {
                    // Once one entry matches, no other entry is tried, so a sentence holding two
                    // different number words gets only the first listed one converted.
                    return sentence.replace(item.first, item.second)
                }
            }
            return sentence
        }


        /*
            < 날짜 >
         */
        const val filterMonth = " 월"
        const val filterDate = " 일"

        /**
         * Compound months come first: if "일 월" were checked before "십 일 월", the phrase "십 일 월"
         * would turn into "십 1월" instead of "11월". Both 유 and 육 give 6월, and both 시 and 십 give
         * 10월.
         */
        private val dateMonthMap: ArrayList<Pair<String, String>> = arrayListOf(
            Pair("십 일 월", "11월"), Pair("십 이 월", "12월"),
            Pair("십일 월", "11월"), Pair("십이 월", "12월"),
            Pair("일 월", "1월"), Pair("이 월", "2월"), Pair("삼 월", "3월"), Pair("사 월", "4월"), Pair("오 월", "5월"), Pair("유 월", "6월"), Pair("육 월", "6월"), Pair("칠 월", "7월"), Pair("팔 월", "8월"), Pair("구 월", "9월"), Pair("시 월", "10월"), Pair("십 월", "10월")
        )

        fun postProcessMonth(sentence: String) : String {
            for (item in dateMonthMap) {
                if (sentence.contains(item.first)) {
                    return sentence.replace(item.first, item.second)
                }
            }
            return sentence
        }

        /**
         * The table runs from thirties down to single digits for the same reason: "삼십 일 일" matches
         * whole as "31일" before "십 일 일" or "일 일" can take part of it. "이십 일" comes after the 21 to
         * 29 entries, so "이십 일 일" isn't cut to "20일 일".
         */
        private val dateDateMap: ArrayList<Pair<String, String>> = arrayListOf(
            Pair("삼십 일 일", "31일"), Pair("삼십 이 일", "32일"), Pair("삼십 삼 일", "33일"),
            Pair("이십 일 일", "21일"), Pair("이십 이 일", "22일"), Pair("이십 삼 일", "23일"), Pair("이십 사 일", "24일"), Pair("이십 오 일", "25일"), Pair("이십 육 일", "26일"), Pair("이십 칠 일", "27일"), Pair("이십 팔 일", "28일"), Pair("이십 구 일", "29일"), Pair("삼십 일", "30일"),
            Pair("십 일 일", "11일"), Pair("십 이 일", "12일"), Pair("십 삼 일", "13일"), Pair("십 사 일", "14일"), Pair("십 오 일", "15일"), Pair("십 육 일", "16일"), Pair("십 칠 일", "17일"), Pair("십 팔 일", "18일"), Pair("십 구 일", "19일"), Pair("이십 일", "20일"),
            Pair("일 일", "1일"), Pair("이 일", "2일"), Pair("삼 일", "3일"), Pair("사 일", "4일"), Pair("오 일", "5일"), Pair("육 일", "6일"), Pair("칠 일", "7일"), Pair("팔 일", "8일"), Pair("구 일", "9일"), Pair("십 일", "10일")
        )

        fun postProcessDate(sentence: String) : String {
            for (item in dateDateMap) {
                if (sentence.contains(item.first)) {
                    return sentence.replace(item.first, item.second)
                }
            }
            return sentence
        }
    }
}
