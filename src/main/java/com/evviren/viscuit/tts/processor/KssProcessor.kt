/*
 * Converts a text string into an array of integer symbol ids. textToSequence sends the text
 * through normalize. normalize removes some parenthesized notes, applies the fixed ETC_DICTIONARY
 * phrases, and turns English words into Hangul, either from ENGLISH_DICTIONARY or from a CMU
 * pronunciation through the phoman code. It then spells all-caps words letter by letter, re-splits
 * quoted spans into sentences with Kss, and reads units and numbers in Korean. JamoSplitter.split
 * breaks the result into jamo tokens, and SYMBOL_TO_ID turns each token into its id. The init
 * block builds every lookup table, but CMU_DICT stays empty until loadCMUDict runs, so it must be
 * called first.
 */
package com.evviren.viscuit.tts.processor

import com.evviren.viscuit.util.LogUtil
import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern
import kss.Kss

/**
 * Holds the lookup tables as instance state, so each instance builds its own copies in init and
 * keeps its own CMU_DICT. Each call to textToSequence reads these tables and changes none of them.
 */
class KssProcessor {
    /**
     * Finds any text that contains a non-empty {...} group; textToSequence rejects such input.
     */
    private val CURLY_RE = Pattern.compile("(.*?)\\{(.+?)\\}(.*)")
    private val PAD = "pad"
    private val EOS = "eos"
    private val SPECIAL = "-"
    /**
     * Splitting on an empty regex gives a leading empty string, a single-character string for each
     * punctuation mark, and a trailing empty string. dropLastWhile removes only the trailing one,
     * so the leading "" remains and is filtered out when SYMBOLS is built.
     */
    private val PUNCTUATION = "!'(),-.:;? ".split("".toRegex()).dropLastWhile { it.isEmpty() }
    /**
     * Id table in list order: index 0 is pad, then the special "-", the punctuation, the three
     * JamoSplitter lists, and eos last.
     */
    private val SYMBOLS: MutableList<String>
    /**
     * Maps each symbol to its position in SYMBOLS. symbolsToSequence uses it to turn tokens into
     * ids.
     */
    private val SYMBOL_TO_ID: MutableMap<String, Int>
    private val ETC_DICTIONARY: MutableMap<String, String>
    private val ENGLISH_DICTIONARY: MutableMap<String, String>
    private val NUM_TO_KOR: MutableMap<String, String>
    private val UNIT_TO_KOR1: MutableMap<String, String>
    private val UNIT_TO_KOR2: MutableMap<String, String>
    private val UPPER_TO_KOR: MutableMap<String, String>
    /**
     * Keys are lowercased words, and values are the phoneme strings that follow the word in the
     * file. The map is empty until loadCMUDict fills it.
     */
    private val CMU_DICT = HashMap<String, String>()

    /**
     * Matches a quote mark, the shortest non-empty text after it, and the next closing quote mark.
     * The opening and closing marks need not be of the same kind.
     */
    private val QUOTE_CHECKER = "([`\"'＂“‘])(.+?)([`\"'＂”’])"
    /**
     * Group 1 is the integer part, with an optional sign and embedded commas, such as "-1,234".
     * The optional dot and the fraction digits come after the group, so they belong only to the
     * whole match.
     */
    private val NUMBER_CHECKER = "([+-]?\\d[\\d,]*)[\\.]?\\d*"
    /**
     * Counter words that follow a number. normalizeNumber joins this pattern to NUMBER_CHECKER so
     * that such numbers are read with native counting words.
     */
    private val COUNT_CHECKER =
        "(시|명|가지|살|마리|포기|송이|수|톨|통|점|개|벌|척|채|다발|그루|자루|줄|켤레|그릇|잔|마디|상자|사람|곡|병|판)"

    /**
     * Sino-Korean digit words indexed by digit value. Index 0 is empty, so a zero digit produces
     * no digit word.
     */
    private val NUM_TO_KOR1 = listOf("", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구")
    /**
     * Group words for each block of four digits: index 1 for the fifth digit from the right, index
     * 2 for the ninth, and so on.
     */
    private val NUM_TO_KOR2 = listOf("", "만", "억", "조", "경", "해")
    /**
     * Place words inside a four-digit block, indexed by the position within the block counted from
     * the right.
     */
    private val NUM_TO_KOR3 = listOf("", "십", "백", "천")

    /**
     * Native counting forms for 1 to 9, used in place of NUM_TO_KOR1 when a counter word follows
     * the number.
     */
    private val COUNT_TO_KOR1 = listOf("", "한", "두", "세", "네", "다섯", "여섯", "일곱", "여덟", "아홉")
    /**
     * Rewrites native count forms that were built as digit plus "십" into the proper tens word, for
     * example "두십" becomes "스물".
     */
    private val COUNT_TENTH_DICT: MutableMap<String, String> = LinkedHashMap()


    init {
        SYMBOLS = mutableListOf()
        SYMBOL_TO_ID = HashMap()
        ETC_DICTIONARY = HashMap()
        ENGLISH_DICTIONARY = HashMap()
        NUM_TO_KOR = HashMap()
        UNIT_TO_KOR1 = HashMap()
        UNIT_TO_KOR2 = HashMap()
        UPPER_TO_KOR = HashMap()

        SYMBOLS += PAD
        SYMBOLS += SPECIAL
        SYMBOLS += PUNCTUATION.filter { p -> p != "" }
        // Blank entries in the jamo lists are dropped so that the empty string never gets an id.
        SYMBOLS += JamoSplitter.CHOSUNG.filter { c -> c != "" }
        SYMBOLS += JamoSplitter.JUNGSUNG.filter { c -> c != "" }
        SYMBOLS += JamoSplitter.JONGSUNG.filter { c -> c != "" }
        SYMBOLS += EOS


        val size = SYMBOLS.size
        // Ids are positions in the list. Inserting or reordering entries above shifts every later
        // id. If a symbol appears twice, as "-" does through SPECIAL and PUNCTUATION, put keeps
        // the later index.
        for (i in 0 until size) SYMBOL_TO_ID.put(SYMBOLS[i], i)


        // Fixed phrase rewrites, applied as plain substring replacement before any English or
        // number handling.
        ETC_DICTIONARY.put("2 30대", "이삼십대")
        ETC_DICTIONARY.put("20~30대", "이삼십대")
        ETC_DICTIONARY.put("20, 30대", "이십대 삼십대")
        ETC_DICTIONARY.put("1+1", "원플러스원")
        ETC_DICTIONARY.put("3에서 6개월인", "3개월에서 육개월인")

        // Exact, case-sensitive replacements for whole runs of ASCII letters. When the same key is
        // put more than once, the last value put is the one kept.
        ENGLISH_DICTIONARY.put("Devsisters", "데브시스터즈")
        ENGLISH_DICTIONARY.put("track", "트랙")

        ENGLISH_DICTIONARY.put("LA", "엘에이")
        ENGLISH_DICTIONARY.put("LG", "엘지")
        ENGLISH_DICTIONARY.put("KOREA", "코리아")
        ENGLISH_DICTIONARY.put("JSA", "제이에스에이")
        ENGLISH_DICTIONARY.put("PGA", "피지에이")
        ENGLISH_DICTIONARY.put("GA", "지에이")
        ENGLISH_DICTIONARY.put("idol", "아이돌")
        ENGLISH_DICTIONARY.put("KTX", "케이티엑스")
        ENGLISH_DICTIONARY.put("AC", "에이씨")
        ENGLISH_DICTIONARY.put("DVD", "디비디")
        ENGLISH_DICTIONARY.put("US", "유에스")
        ENGLISH_DICTIONARY.put("CNN", "씨엔엔")
        ENGLISH_DICTIONARY.put("LPGA", "엘피지에이")
        ENGLISH_DICTIONARY.put("P", "피")
        ENGLISH_DICTIONARY.put("L", "엘")
        ENGLISH_DICTIONARY.put("T", "티")
        ENGLISH_DICTIONARY.put("B", "비")
        ENGLISH_DICTIONARY.put("C", "씨")
        ENGLISH_DICTIONARY.put("BIFF", "비아이에프에프")
        ENGLISH_DICTIONARY.put("GV", "지비")
        ENGLISH_DICTIONARY.put("IT", "아이티")
        ENGLISH_DICTIONARY.put("IQ", "아이큐")
        ENGLISH_DICTIONARY.put("JTBC", "제이티비씨")
        ENGLISH_DICTIONARY.put("trickle down effect", "트리클 다운 이펙트")
        ENGLISH_DICTIONARY.put("trickle up effect", "트리클 업 이펙트")
        ENGLISH_DICTIONARY.put("down", "다운")
        ENGLISH_DICTIONARY.put("up", "업")
        ENGLISH_DICTIONARY.put("FCK", "에프씨케이")
        ENGLISH_DICTIONARY.put("AP", "에이피")
        ENGLISH_DICTIONARY.put("WHERETHEWILDTHINGSARE", "")
        ENGLISH_DICTIONARY.put("Rashomon Effect", "")
        ENGLISH_DICTIONARY.put("O", "오")
        ENGLISH_DICTIONARY.put("OO", "오오")
        ENGLISH_DICTIONARY.put("B", "비")
        ENGLISH_DICTIONARY.put("GDP", "지디피")
        ENGLISH_DICTIONARY.put("CIPA", "씨아이피에이")
        ENGLISH_DICTIONARY.put("YS", "와이에스")
        ENGLISH_DICTIONARY.put("Y", "와이")
        ENGLISH_DICTIONARY.put("S", "에스")
        ENGLISH_DICTIONARY.put("JTBC", "제이티비씨")
        ENGLISH_DICTIONARY.put("PC", "피씨")
        ENGLISH_DICTIONARY.put("bill", "빌")
        ENGLISH_DICTIONARY.put("Halmuny", "하모니")
        ENGLISH_DICTIONARY.put("X", "엑스")
        ENGLISH_DICTIONARY.put("SNS", "에스엔에스")
        ENGLISH_DICTIONARY.put("ability", "어빌리티")
        ENGLISH_DICTIONARY.put("shy", "")
        ENGLISH_DICTIONARY.put("CCTV", "씨씨티비")
        ENGLISH_DICTIONARY.put("IT", "아이티")
        ENGLISH_DICTIONARY.put("the tenth man", "더 텐쓰 맨")
        ENGLISH_DICTIONARY.put("L", "엘")
        ENGLISH_DICTIONARY.put("PC", "피씨")
        ENGLISH_DICTIONARY.put("YSDJJPMB", "")
        ENGLISH_DICTIONARY.put("Content Attitude Timing", "컨텐트 애티튜드 타이밍")
        ENGLISH_DICTIONARY.put("CAT", "캣")
        ENGLISH_DICTIONARY.put("IS", "아이에스")
        ENGLISH_DICTIONARY.put("K", "케이")
        ENGLISH_DICTIONARY.put("Y", "와이")
        ENGLISH_DICTIONARY.put("KDI", "케이디아이")
        ENGLISH_DICTIONARY.put("DOC", "디오씨")
        ENGLISH_DICTIONARY.put("CIA", "씨아이에이")
        ENGLISH_DICTIONARY.put("PBS", "피비에스")
        ENGLISH_DICTIONARY.put("D", "디")
        ENGLISH_DICTIONARY.put("PPropertyPositionPowerPrisonP", "에스")
        ENGLISH_DICTIONARY.put("francisco", "프란시스코")
        ENGLISH_DICTIONARY.put("I", "아이")
        ENGLISH_DICTIONARY.put("III", "아이아이")
        ENGLISH_DICTIONARY.put("No joke", "노 조크")
        ENGLISH_DICTIONARY.put("BBK", "비비케이")
        ENGLISH_DICTIONARY.put("LA", "엘에이")
        ENGLISH_DICTIONARY.put("Don", "")
        ENGLISH_DICTIONARY.put("t worry be happy", " 워리 비 해피")
        ENGLISH_DICTIONARY.put("NO", "엔오")
        ENGLISH_DICTIONARY.put("it was our sky", "잇 워즈 아워 스카이")
        ENGLISH_DICTIONARY.put("it is our sky", "잇 이즈 아워 스카이")
        ENGLISH_DICTIONARY.put("NEIS", "엔아이에스")
        ENGLISH_DICTIONARY.put("IMF", "아이엠에프")
        ENGLISH_DICTIONARY.put("apology", "어폴로지")
        ENGLISH_DICTIONARY.put("humble", "험블")
        ENGLISH_DICTIONARY.put("M", "엠")
        ENGLISH_DICTIONARY.put("Nowhere Man", "노웨어 맨")
        ENGLISH_DICTIONARY.put("The Tenth Man", "더 텐쓰 맨")
        ENGLISH_DICTIONARY.put("PBS", "피비에스")
        ENGLISH_DICTIONARY.put("BBC", "비비씨")
        ENGLISH_DICTIONARY.put("MRJ", "엠알제이")
        ENGLISH_DICTIONARY.put("CCTV", "씨씨티비")
        ENGLISH_DICTIONARY.put("Pick me up", "픽 미 업")
        ENGLISH_DICTIONARY.put("DNA", "디엔에이")
        ENGLISH_DICTIONARY.put("UN", "유엔")
        ENGLISH_DICTIONARY.put("STOP", "스탑")
        ENGLISH_DICTIONARY.put("PRESS", "프레스")
        ENGLISH_DICTIONARY.put("not to be", "낫 투비")
        ENGLISH_DICTIONARY.put("Denial", "디나이얼")
        ENGLISH_DICTIONARY.put("G", "지")
        ENGLISH_DICTIONARY.put("IMF", "아이엠에프")
        ENGLISH_DICTIONARY.put("GDP", "지디피")
        ENGLISH_DICTIONARY.put("JTBC", "제이티비씨")
        ENGLISH_DICTIONARY.put("Time flies like an arrow", "타임 플라이즈 라이크 언 애로우")
        ENGLISH_DICTIONARY.put("DDT", "디디티")
        ENGLISH_DICTIONARY.put("AI", "에이아이")
        ENGLISH_DICTIONARY.put("Z", "제트")
        ENGLISH_DICTIONARY.put("OECD", "오이씨디")
        ENGLISH_DICTIONARY.put("N", "앤")
        ENGLISH_DICTIONARY.put("A", "에이")
        ENGLISH_DICTIONARY.put("MB", "엠비")
        ENGLISH_DICTIONARY.put("EH", "이에이치")
        ENGLISH_DICTIONARY.put("IS", "아이에스")
        ENGLISH_DICTIONARY.put("TV", "티비")
        ENGLISH_DICTIONARY.put("MIT", "엠아이티")
        ENGLISH_DICTIONARY.put("I love America", "아이 러브 아메리카")
        ENGLISH_DICTIONARY.put("SF", "에스에프")
        ENGLISH_DICTIONARY.put("Q", "큐")
        ENGLISH_DICTIONARY.put("KFX", "케이에프엑스")
        ENGLISH_DICTIONARY.put("PM", "피엠")
        ENGLISH_DICTIONARY.put("Prime Minister", "프라임 미니스터")
        ENGLISH_DICTIONARY.put("Swordline", "스워드라인")
        ENGLISH_DICTIONARY.put("TBS", "티비에스")
        ENGLISH_DICTIONARY.put("DDT", "디디티")
        ENGLISH_DICTIONARY.put("CS", "씨에스")
        ENGLISH_DICTIONARY.put("Reflecting Absence", "리플렉팅 앱센스")
        ENGLISH_DICTIONARY.put("PBS", "피비에스")
        ENGLISH_DICTIONARY.put("Drum being beaten by everyone", "드럼 빙 비튼 바이 에브리원")
        ENGLISH_DICTIONARY.put("negative pressure", "네거티브 프레셔")
        ENGLISH_DICTIONARY.put("F", "에프")
        ENGLISH_DICTIONARY.put("KIA", "기아")
        ENGLISH_DICTIONARY.put("FTA", "에프티에이")
        ENGLISH_DICTIONARY.put("Que sais-je", "")
        ENGLISH_DICTIONARY.put("UFC", "유에프씨")
        ENGLISH_DICTIONARY.put("P", "피")
        ENGLISH_DICTIONARY.put("DJ", "디제이")
        ENGLISH_DICTIONARY.put("Chaebol", "채벌")
        ENGLISH_DICTIONARY.put("BBC", "비비씨")
        ENGLISH_DICTIONARY.put("OECD", "오이씨디")
        ENGLISH_DICTIONARY.put("BC", "삐씨")
        ENGLISH_DICTIONARY.put("C", "씨")
        ENGLISH_DICTIONARY.put("B", "비")
        ENGLISH_DICTIONARY.put("KY", "케이와이")
        ENGLISH_DICTIONARY.put("K", "케이")
        ENGLISH_DICTIONARY.put("CEO", "씨이오")
        ENGLISH_DICTIONARY.put("YH", "와이에치")
        ENGLISH_DICTIONARY.put("IS", "아이에스")
        ENGLISH_DICTIONARY.put("who are you", "후 얼 유")
        ENGLISH_DICTIONARY.put("Y", "와이")
        ENGLISH_DICTIONARY.put("The Devils Advocate", "더 데빌즈 어드보카트")
        ENGLISH_DICTIONARY.put("YS", "와이에스")
        ENGLISH_DICTIONARY.put("so sorry", "쏘 쏘리")
        ENGLISH_DICTIONARY.put("Santa", "산타")
        ENGLISH_DICTIONARY.put("Big Endian", "빅 엔디안")
        ENGLISH_DICTIONARY.put("Small Endian", "스몰 엔디안")
        ENGLISH_DICTIONARY.put("Oh Captain My Captain", "오 캡틴 마이 캡틴")
        ENGLISH_DICTIONARY.put("AIB", "에이아이비")
        ENGLISH_DICTIONARY.put("K", "케이")
        ENGLISH_DICTIONARY.put("PBS", "피비에스")
        ENGLISH_DICTIONARY.put("ASMR", "에이에스엠알")
        ENGLISH_DICTIONARY.put("V", "브이")
        ENGLISH_DICTIONARY.put("PD", "피디")
        ENGLISH_DICTIONARY.put("CD", "씨디")
        ENGLISH_DICTIONARY.put("ANR", "에이엔알")
        ENGLISH_DICTIONARY.put("Twenty Three", "투엔티 쓰리")
        ENGLISH_DICTIONARY.put("Through The Night", "쓰루 더 나잇")
        ENGLISH_DICTIONARY.put("MD", "엠디")
        ENGLISH_DICTIONARY.put("EVVIREN", "아크메")
        ENGLISH_DICTIONARY.put("Evviren", "아크메")
        ENGLISH_DICTIONARY.put("Samsung", "삼성")
        ENGLISH_DICTIONARY.put("Seminar", "세미나")

        // Digit-to-word table. numberToKorean uses it only to read the digits after the decimal
        // point one at a time.
        NUM_TO_KOR.put("0", "영")
        NUM_TO_KOR.put("1", "일")
        NUM_TO_KOR.put("2", "이")
        NUM_TO_KOR.put("3", "삼")
        NUM_TO_KOR.put("4", "사")
        NUM_TO_KOR.put("5", "오")
        NUM_TO_KOR.put("6", "육")
        NUM_TO_KOR.put("7", "칠")
        NUM_TO_KOR.put("8", "팔")
        NUM_TO_KOR.put("9", "구")

        // Units that contain the letter m. They are replaced before the bare "m" in UNIT_TO_KOR2,
        // so "5cm" becomes "5센치미터" and not "5c미터".
        UNIT_TO_KOR1.put("%", "퍼센트")
        UNIT_TO_KOR1.put("cm", "센치미터")
        UNIT_TO_KOR1.put("mm", "밀리미터")
        UNIT_TO_KOR1.put("km", "킬로미터")
        UNIT_TO_KOR1.put("kg", "킬로그램")

        UNIT_TO_KOR2.put("m", "미터")

        // Letter names used by normalizeUpper to spell an all-caps word one letter at a time.
        UPPER_TO_KOR.put("A", "에이")
        UPPER_TO_KOR.put("B", "비")
        UPPER_TO_KOR.put("C", "씨")
        UPPER_TO_KOR.put("D", "디")
        UPPER_TO_KOR.put("E", "이")
        UPPER_TO_KOR.put("F", "에프")
        UPPER_TO_KOR.put("G", "지")
        UPPER_TO_KOR.put("H", "에이치")
        UPPER_TO_KOR.put("I", "아이")
        UPPER_TO_KOR.put("J", "제이")
        UPPER_TO_KOR.put("K", "케이")
        UPPER_TO_KOR.put("L", "엘")
        UPPER_TO_KOR.put("M", "엠")
        UPPER_TO_KOR.put("N", "엔")
        UPPER_TO_KOR.put("O", "오")
        UPPER_TO_KOR.put("P", "피")
        UPPER_TO_KOR.put("Q", "큐")
        UPPER_TO_KOR.put("R", "알")
        UPPER_TO_KOR.put("S", "에스")
        UPPER_TO_KOR.put("T", "티")
        UPPER_TO_KOR.put("U", "유")
        UPPER_TO_KOR.put("V", "브이")
        UPPER_TO_KOR.put("W", "더블유")
        UPPER_TO_KOR.put("X", "엑스")
        UPPER_TO_KOR.put("Y", "와이")
        UPPER_TO_KOR.put("Z", "지")

        // Only the keys found in the built count string are rewritten. For example, "10마리" gives
        // "한십", the leading "한" is dropped to leave "십", and "십" becomes "열". The map keeps this
        // order, so "세십" becomes "서른" before a bare "십" is replaced.
        COUNT_TENTH_DICT.put("두십", "스물")
        COUNT_TENTH_DICT.put("세십", "서른")
        COUNT_TENTH_DICT.put("네십", "마흔")
        COUNT_TENTH_DICT.put("다섯십", "쉰")
        COUNT_TENTH_DICT.put("여섯십", "예순")
        COUNT_TENTH_DICT.put("일곱십", "일흔")
        COUNT_TENTH_DICT.put("여덟십", "여든")
        COUNT_TENTH_DICT.put("아홉십", "아흔")
        COUNT_TENTH_DICT.put("십", "열")
    }

    /**
     * Reads the pronunciation file one line at a time and splits each line on single spaces. The
     * first token is the word, and the remaining tokens joined by one space are its phonemes. Keys
     * are lowercased, so a later line with the same lowercased word replaces the earlier one. An
     * unreadable or missing file makes forEachLine throw.
     */
    fun loadCMUDict(filePath: String) {
        val file = File(filePath)
        file.forEachLine {
            val parts = it.split(" ")
            val word = parts[0]
            val phonemes = parts.subList(1, parts.size).joinToString(" ")
            CMU_DICT.put(word.lowercase(), phonemes)
        }
        LogUtil.d("CMU_DICT Load success( size : ${CMU_DICT.size} )")
    }

    /**
     * Returns an empty array for null or empty text. It also returns an empty array, after logging
     * an error, when the text contains a {...} group. The loop always exits during its first pass.
     */
    fun textToSequence(text: String?): IntArray {
        var text = text
        val sequence = mutableListOf<Int>()

        while (true) {
            if (text == null || text.isEmpty()) break


            var m = CURLY_RE.matcher(text)
            if (!m.find()) {
                // The cleaned text is a list of jamo and punctuation tokens.
                val clean_text = cleanTextForKorean(text)
                val symbols = symbolsToSequence(clean_text)
                sequence += symbols
                break
            } else {
                LogUtil.e("wrong input!")
                break
            }
        }

        return sequence.toIntArray()
    }

    /**
     * Tokens that are missing from SYMBOL_TO_ID are logged and skipped, so the output can be
     * shorter than the input. This happens to anything normalize left unconverted, such as
     * lowercase letters.
     */
    private fun symbolsToSequence(tokenList: List<String>): List<Int> {
        val sequence = mutableListOf<Int>()
        for (item in tokenList) {
            val id = SYMBOL_TO_ID.get(item)
            if (id == null) {
                LogUtil.d("symbolsToSequence: id is not found for $item")
                continue
            }
            sequence.add(id)
        }

        return sequence

    }

    private fun cleanTextForKorean(text: String): List<String> {
        val normalizedText = normalize(text)
        return JamoSplitter.split(normalizedText)
    }

    /**
     * The order of the steps matters. English words must be converted before normalizeUpper spells
     * whatever all-caps runs remain. Units must become Hangul before the number patterns run, so
     * that "5km" is read as a number followed by a unit.
     */
    private fun normalize(text: String): String {
        var result = text
        result = result.trim()

        // 특수문자 제거    1
        result = Regex("\\(\\d+일\\)").replace(result, "")
        // Removes parenthesized notes of the form "(3일)", and parenthesized runs made only of
        // characters from the listed CJK ideograph and radical ranges.
        result = Regex("\\([\u2E80-\u2E99\u2E9B-\u2EF3\u2F00-\u2FD5\u3005\u3007\u3021-\u3029\u3038-\u303A\u303B\u3400-\u4DB5\u4E00-\u9FC3\u8C48-\u9DB4\u4FAE-\u983B\u4E26-\u9F8E]+\\)").replace(result, "")

        // 정해진 단어 치환   2
        result = normalizeWithDictionary(result, ETC_DICTIONARY)

        // 영어 변환    3
        result = normalizeEnglish(result)


        // 대문자 변환   4
        result = normalizeUpper(result)

        // 따옴표 처리  5
        result = normalizeQuote(result)

        // 숫자 변환   6
        result = normalizeNumber(result)

        return result
    }

    /**
     * Replaces every occurrence of every key. The replacements follow the map's iteration order,
     * which HashMap does not define, and each one works on the output of the replacements before
     * it. The pre-check skips that loop when no key occurs in the text.
     */
    private fun normalizeWithDictionary(text: String, dic: Map<String, String>): String {
        if (containsAnyKey(text, dic.keys)) {
            var text = text
            for ((key, value) in dic)
                text = text.replace(key, value)
            return text
        }
        return text
    }

    /**
     * Returns false for null text or an empty key set.
     */
    private fun containsAnyKey(text: String?, keys: Iterable<String>): Boolean {
        for (key in keys) {
            if (text != null && text.contains(key)) {
                return true
            }
        }

        return false
    }


    /**
     * Replaces each maximal run of ASCII letters. The word is first looked up in
     * ENGLISH_DICTIONARY, and if it is not there the CMU-based conversion is tried. A word found
     * in neither is kept unchanged for normalizeUpper to handle.
     */
    private fun normalizeEnglish(text: String): String {
        val pattern = Pattern.compile("([A-Za-z]+)")
        val matcher = pattern.matcher(text)

        val result = StringBuffer()

        while (matcher.find()) {
            val word = matcher.group()
            val s = if (ENGLISH_DICTIONARY[word] != null) {
                ENGLISH_DICTIONARY[word]


            } else {
                convertToHangulEumcha(word)
            }
            matcher.appendReplacement(result, s)

        }
        matcher.appendTail(result)


        return result.toString()
    }

    /**
     * Returns the word unchanged when CMU_DICT has no entry for it. Otherwise the stress digits
     * are removed from each phoneme, the phoneme is mapped to its phoman code, and the codes are
     * joined with no separator. A phoneme with no mapping is kept as it is, digits included. The
     * loop then builds a string of jamo, and combineHangul packs it into syllables.
     */
    private fun convertToHangulEumcha(word: String): String {
        val phonemes = CMU_DICT[word.lowercase()] ?: return word
        val phomanCode = phonemes.split(" ").joinToString("") {
            val cleanedPhoneme = it.replace("\\d".toRegex(), "")
            cmuToPhomanMap[cleanedPhoneme] ?: it
        }
        var i = 0
        val result = StringBuilder()

        // At each position, a vowel code is tried before a consonant code. Characters that match
        // neither, such as ":" or a lone W or J, are skipped.
        while (i < phomanCode.length) {
            val moeum = findPhomanMoeum(phomanCode, i)
            if (moeum != null) {
                // A vowel gets the silent initial ㅇ at the start of the word, after Q (so that Q
                // stays a final consonant), or straight after another vowel. For example, "A!"
                // gives "ㅇㅏ" and then "ㅇㅣ", which combine into "아이".
                if (i == 0 || phomanCode[i - 1] == 'Q' || isAfterPhomanMoeum(phomanCode, i)) {
                    result.append("ㅇ" + phomanToMoeumMap[moeum])
                } else {
                    result.append(phomanToMoeumMap[moeum])
                }
                i += moeum.length
                continue
            }

            val jaeum = findPhomanJaeum(phomanCode, i)
            if (jaeum != null) {
                when (jaeum) {
                    "L" -> {
                        if (phomanCode.length == i + 1) {
                            result.append("ㄹ")
                            i += 1
                            continue
                        }
                        // L before a vowel is doubled. The first ㄹ closes the earlier syllable and
                        // the second starts the next one, so "ALA" gives "ㅇㅏㄹㄹㅏ", which becomes
                        // "알라".
                        if (i != 0 && findPhomanMoeum(phomanCode, i + 1) != null) {
                            result.append("ㄹㄹ")
                            i += 1
                            continue
                        }
                        if (i != 0 && findPhomanJaeum(phomanCode, i + 1) != null) {
                            val nextJaeum = findPhomanJaeum(phomanCode, i + 1)
                            when (nextJaeum) {
                                "M", "N", "Q" -> result.append("ㄹㄹ")
                                else -> result.append("ㄹ")
                            }
                            i += 1
                            continue
                        }
                        if (i != 0 && (findPhomanJaeum(phomanCode, i - 1) == "M" || findPhomanJaeum(
                                phomanCode,
                                i - 1
                            ) == "N" || findPhomanJaeum(phomanCode, i - 1) == "Q")
                        ) {
                            if (phomanCode.length == i + jaeum.length || findPhomanJaeum(
                                    phomanCode,
                                    i + jaeum.length
                                ) != null
                            ) {
                                result.append("ㄹㅡ")
                            } else {
                                result.append("ㄹ")
                            }
                            i += 1
                            continue
                        }
                        // An L that reaches this point and is followed by a consonant, or ends the
                        // code, takes the vowel ㅡ so that it forms its own syllable.
                        if (phomanCode.length == i + jaeum.length || findPhomanJaeum(
                                phomanCode,
                                i + jaeum.length
                            ) != null
                        ) {
                            result.append(phomanToJaeumMap[jaeum] + "ㅡ")
                        } else {
                            result.append(phomanToJaeumMap[jaeum])
                        }
                        i += jaeum.length
                        continue
                    }

                    "M", "N" -> {
                        // M and N are written as bare consonants. combineHangul then makes each
                        // one either a final consonant or the start of the next syllable.
                        result.append(phomanToJaeumMap[jaeum])
                        i += jaeum.length
                        continue
                    }

                    "Q" -> {
                        result.append(phomanToJaeumMap[jaeum])
                        i += 1
                        continue
                    }

                    "D3" -> {
                        // JH at the end of the code or before a consonant becomes a full syllable.
                        // Before a vowel it is a bare ㅈ that the vowel completes.
                        if (phomanCode.length == i + 2 || findPhomanJaeum(phomanCode, i + 2) != null) {
                            result.append("지")
                            i += 2
                            continue
                        }
                        result.append("ㅈ")
                        i += 2
                        continue

                    }

                    "DZ" -> {
                        if (phomanCode.length == i + 2 || findPhomanJaeum(phomanCode, i + 2) != null) {
                            result.append("즈")
                            i += 2
                            continue
                        }
                        result.append("ㅈ")
                        i += 2
                        continue
                    }

                    "R" -> {
                        // R is written as ㄹ only when something other than a consonant follows it.
                        // At the end of the code, or before a consonant, it is dropped.
                        if (phomanCode.length != i + jaeum.length && (i + jaeum.length >= phomanCode.length || findPhomanJaeum(
                                phomanCode,
                                i + jaeum.length
                            ) == null)
                        ) {
                            if (phomanCode.length == (i + jaeum.length)) {
                                result.append(phomanToJaeumMap[jaeum] + "ㅡ")
                            } else {
                                result.append(phomanToJaeumMap[jaeum])
                            }

                        }
                        i += 1
                        continue
                    }

                    "r" -> {
                        // The r from ER is written only before a vowel. Otherwise it is dropped,
                        // leaving the ㅓ of C.
                        if (i + jaeum.length < phomanCode.length && findPhomanMoeum(
                                phomanCode,
                                i + jaeum.length
                            ) != null
                        ) {
                            result.append(phomanToJaeumMap[jaeum])
                        }
                        i += 1
                        continue
                    }

                    "P", "K", "T" -> {
                        val prevMoeum = if (i != 0) findPhomanMoeum(phomanCode, i - 1) else null
                        // After one of these vowels, a stop is written bare so that combineHangul
                        // can make it a final consonant. In other positions it is bare before a
                        // non-consonant and takes ㅡ otherwise.
                        if (prevMoeum != null && prevMoeum in listOf("!", "A", "C", "E", "I", "O", "U", "^", "c")) {
                            result.append(phomanToJaeumMap[jaeum])
                        } else if (phomanCode.length != i + jaeum.length && findPhomanJaeum(
                                phomanCode,
                                i + jaeum.length
                            ) == null
                        ) {
                            result.append(phomanToJaeumMap[jaeum])
                        } else {
                            result.append(phomanToJaeumMap[jaeum] + "ㅡ")
                        }
                        i += 1
                        continue
                    }

                    "#" -> {
                        // SH becomes "시" at the end of the code and "슈" before a consonant. Before
                        // a vowel it is joined with that vowel into ㅅ plus a y-type vowel, or plain
                        // ㅅ for other vowels, and the step moves past the # and the vowel code.
                        if (phomanCode.length == i + 1) {
                            result.append("시")
                            i += 1
                            continue
                        }
                        if (findPhomanJaeum(phomanCode, i + 1) != null) {
                            result.append("슈")
                            i += 1
                            continue
                        }
                        if (findPhomanMoeum(phomanCode, i + 1) != null) {
                            val s = findPhomanMoeum(phomanCode, i + 1)
                            when (s) {
                                "!" -> result.append("ㅅㅣ")
                                "@" -> result.append("ㅅㅖ")
                                "A" -> result.append("ㅅㅑ")
                                "E" -> result.append("ㅅㅞ")
                                "O", "OU" -> result.append("ㅅㅛ")
                                "U" -> result.append("ㅅㅠ")
                                "^" -> result.append("ㅅㅕ")
                                else -> result.append("ㅅ" + phomanToMoeumMap[s])
                            }

                            i += 1 + s!!.length
                            continue
                        }
                        result.append(phomanToJaeumMap[jaeum])
                        i += 1
                        continue
                    }

                    "3" -> {
                        // ZH follows the same rule as D3 but uses only one character: "지" at the
                        // end or before a consonant, and a bare ㅈ otherwise.
                        if (phomanCode.length == i + 1 || findPhomanJaeum(phomanCode, i + 1) != null) {
                            result.append("지")
                            i += 1
                            continue
                        }
                        result.append("ㅈ")
                        i += 1
                        continue
                    }

                    else -> {
                        // Any other consonant takes ㅡ at the end of the code or before another
                        // consonant. Because two-character codes are tried first, a T that
                        // directly precedes S or # is read as the single code TS or T#.
                        if (phomanCode.length == i + jaeum.length || findPhomanJaeum(
                                phomanCode,
                                i + jaeum.length
                            ) != null
                        ) {
                            result.append(phomanToJaeumMap[jaeum] + "ㅡ")
                        } else {
                            result.append(phomanToJaeumMap[jaeum])
                        }
                        i += jaeum.length
                        continue
                    }
                }
            }
            i += 1
        }
        return combineHangul(result.toString())
    }

    // 모음이면서 'ㅇ' 추가해야 하는 경우 True
    // ex) 이안 -> "I@N"
    private fun isAfterPhomanMoeum(phomanCode: String, curIndex: Int): Boolean {
        var result = false
        if (curIndex > 0 && findPhomanMoeum(phomanCode, curIndex - 1) != null) {
            result = true
        }
        if (!result && curIndex > 1 && findPhomanJaeum(phomanCode, curIndex - 1) == null && findPhomanMoeum(
                phomanCode,
                curIndex - 2
            ) != null
        ) {
            result = true
        }
        return result
    }

    /**
     * 해당 위치에서 시작하는 모음 코드를 리턴.
     * 모음이 아니면 null 리턴
     */
    private fun findPhomanMoeum(phomanCode: String, startIndex: Int): String? {
        var result: String? = null
        if (startIndex + 2 < phomanCode.length) {
            var s = phomanCode.substring(startIndex, startIndex + 3)
            if (phomanToMoeumMap[s] != null) {
                result = s
                return result
            }
        }
        if (startIndex + 1 < phomanCode.length && phomanToMoeumMap[phomanCode[startIndex].toString() + phomanCode[startIndex + 1]] != null) {
            result = phomanCode[startIndex].toString() + phomanCode[startIndex + 1]
        } else if (phomanToMoeumMap[phomanCode[startIndex].toString()] != null) {
            result = phomanCode[startIndex].toString()
        }
        return result
    }

    /**
     * 해당 위치에서 시작하는 자음 코드를 리턴.
     * 자음이 아니면 null 리턴
     */
    private fun findPhomanJaeum(phomanCode: String, startIndex: Int): String? {
        var result: String? = null
        if (startIndex + 1 < phomanCode.length && phomanToJaeumMap[phomanCode[startIndex].toString() + phomanCode[startIndex + 1]] != null) {
            result =
                phomanCode[startIndex].toString() + phomanCode[startIndex + 1]
        } else if (phomanToJaeumMap[phomanCode[startIndex].toString()] != null) {
            result = phomanCode[startIndex].toString()
        }
        return result
    }

    /**
     * 분리된 자모를 한글로 조합합니다.
     * @param jamos 분리된 자모 문자열
     * @return 조합된 한글 문자열
     */
    private fun combineHangul(jamos: String): String {
        val initialConsonants = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
        val medialVowels = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"

        val initialMap = initialConsonants.mapIndexed { index, c -> c to index }.toMap()
        val medialMap = medialVowels.mapIndexed { index, c -> c to index }.toMap()
        // 받침으로 쓰는 자음과 종성 인덱스
        val finalMap = mapOf(
            'ㄱ' to 1,
            'ㄴ' to 4,
            'ㄷ' to 7,
            'ㄹ' to 8,
            'ㅁ' to 16,
            'ㅂ' to 17,
            'ㅅ' to 19,
            'ㅇ' to 21,
            'ㅈ' to 22,
            'ㅊ' to 23,
            'ㅋ' to 24,
            'ㅌ' to 25,
            'ㅍ' to 26,
            'ㅎ' to 27
        )

        val result = StringBuilder()

        var i = 0
        while (i < jamos.length) {
            val initial = initialMap[jamos[i]]
            // Characters that cannot start a syllable, and an initial with no vowel after it, are
            // copied through as they are.
            if (initial == null) {
                result.append(jamos[i])
                i++
                continue
            }

            if (i + 1 >= jamos.length) {
                result.append(jamos[i])
                i++
                continue
            }

            val medial = medialMap[jamos[i + 1]]
            if (medial == null) {
                result.append(jamos[i])
                i++
                continue
            }

            val final =
                if (i + 2 < jamos.length && (i + 3 >= jamos.length || medialMap[jamos[i + 3]] == null)) {
                    finalMap[jamos[i + 2]]
                } else {
                    null
                } ?: 0

            val hangulChar = 0xAC00 + initial * 588 + medial * 28 + final
            result.append(hangulChar.toChar())

            i += if (final != 0) 3 else 2
        }

        return result.toString()
    }


    /**
     * Spells only runs whose letters are all uppercase, so "KBS" becomes "에이비에스". Mixed-case and
     * lowercase runs are left unchanged.
     */
    private fun normalizeUpper(text: String): String {

        return Regex("[a-zA-Z]+").replace(text) { matchResult ->
            val word = matchResult.value
            if (word.all { it.isUpperCase() }) {
                word.map { UPPER_TO_KOR.get(it.toString()) ?: it }.joinToString("")
            } else {
                word
            }
        }
    }

    private fun normalizeQuote(text: String): String {
        var result = text
        val pattern = Pattern.compile(QUOTE_CHECKER)
        val matcher = pattern.matcher(result)
        val sb = StringBuffer()

        // The inner text of each quoted span is split into sentences by Kss, and each sentence is
        // wrapped in single quotes. quoteReplacement keeps any $ or \ in the sentences as literal
        // text.
        while (matcher.find()) {
            val quotedText = matcher.group()
            val unquotedText = removeStartAndEndQuote(quotedText)

            val kss = Kss()
            val sentences = kss.splitSentences(unquotedText)
            var normalizedText = ""
            for (s in sentences) {
                normalizedText += "\'$s\'"
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(normalizedText))

        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    /**
     * Drops the first and last character. The quote pattern always matches at least three
     * characters.
     */
    private fun removeStartAndEndQuote(input: String): String {
        return if (input.length <= 1) {
            ""
        } else {
            input.substring(1, input.length - 1)
        }
    }

    /**
     * The first pass converts numbers followed by a counter word into native counting forms. The
     * second pass reads every remaining number in Sino-Korean. No digits are left after the first
     * pass, so the second pass never reads the same number twice.
     */
    private fun normalizeNumber(text: String): String {
        var result = text
        result = normalizeWithDictionary(result, UNIT_TO_KOR1)
        result = normalizeWithDictionary(result, UNIT_TO_KOR2)


        val sb = StringBuffer()
        var pattern = Pattern.compile("$NUMBER_CHECKER$COUNT_CHECKER")
        var matcher = pattern.matcher(result)

        while (matcher.find()) {
            val number_str = numberToKorean(matcher, true)
            matcher.appendReplacement(sb, number_str)

        }

        matcher.appendTail(sb)
        result = sb.toString()

        val sb2 = StringBuffer()
        pattern = Pattern.compile(NUMBER_CHECKER)
        matcher = pattern.matcher(result)

        while (matcher.find()) {
            val number_str = numberToKorean(matcher, false)
            matcher.appendReplacement(sb2, number_str)

        }
        matcher.appendTail(sb2)
        result = sb2.toString()

        return result
    }

    /**
     * With a unit, only group 1 is read, and the counter word is appended unchanged. Commas are
     * removed. Any value equal to zero, such as "0" or "000", is read "영".
     */
    private fun numberToKorean(foundString: Matcher, withUnit: Boolean): String {
        var numStr = ""
        var unitStr = ""

        if (withUnit) {
            numStr = foundString.group(1)
            unitStr = foundString.group(2)
        } else {
            numStr = foundString.group()
        }

        numStr = numStr.replace(",", "")
        if (numStr.toDouble() == 0.0) {
            return "영$unitStr"
        }

        var digitString = ""
        var floatString = ""
        val checkFloat = numStr.split(".")
        if (checkFloat.size == 2) {
            digitString = checkFloat[0]
            floatString = checkFloat[1]
        } else if (checkFloat.size >= 3) {
            return ""
        } else {
            digitString = checkFloat[0]
        }

        var digitInt = digitString.toBigInteger()
        // The sign is removed before reading the digits and is added back as a word at the end.
        // For example, "-5" becomes "마이너스 오".
        if (digitString.startsWith("-") || digitString.startsWith("+")) {

            digitInt = digitInt.abs()
            digitString = digitInt.toString()
        }

        var koreanString = ""
        var valueInt = 0


        val tmp = mutableListOf<String>()
        // Each non-zero digit adds its digit word and its place word. When a four-digit block ends,
        // a block with any digit is flushed with its group word. For example, "1,234" becomes
        // "일천이백삼십사", and the leading "일" is then removed, giving "천이백삼십사".
        for (index in digitString.indices) {
            valueInt = digitString[index].digitToInt()
            if (valueInt != 0) {
                if (withUnit) {
                    tmp.add(COUNT_TO_KOR1[valueInt])
                } else {
                    tmp.add(NUM_TO_KOR1[valueInt])
                }

                tmp.add(NUM_TO_KOR3[(digitString.length - (index + 1)) % 4])
            }

            if ((digitString.length - (index + 1)) % 4 == 0 && tmp.size != 0) {
                koreanString += tmp.joinToString("")
                tmp.clear()
                koreanString += NUM_TO_KOR2[(digitString.length - (index + 1)) / 4]
            }
        }

        if (withUnit) {
            // Removes the leading "한" from multi-word counts, so "12개" goes through "한십두" and "십두"
            // to "열두개".
            if (koreanString.startsWith("한") && koreanString.length > 1) {
                koreanString = koreanString.substring(1)
            }
            if (containsAnyKey(koreanString, COUNT_TENTH_DICT.keys)) {
                for ((key, value) in COUNT_TENTH_DICT)
                    koreanString = koreanString.replace(key, value)
            }
        }

        if (!withUnit && koreanString.startsWith("일") && koreanString.length > 1) {
            koreanString = koreanString.substring(1)
        }
        // The fraction digits are added after "쩜" and read one at a time through NUM_TO_KOR. For
        // example, "3.14" becomes "삼쩜일사", and "0.5" becomes "영쩜오".
        if (!floatString.isBlank()) {
            koreanString = koreanString.ifEmpty { "영" } + "쩜" + floatString
            for ((key, value) in NUM_TO_KOR) {
                koreanString = koreanString.replace(key, value)
            }
        }

        if (numStr.startsWith("+")) {
            koreanString = "플러스 $koreanString"
        } else if (numStr.startsWith("-")) {
            koreanString = "마이너스 $koreanString"
        }
        return koreanString + unitStr
    }


    /**
     * Maps CMU phonemes, with their stress digits removed, to the phoman codes. Some map to two
     * characters, such as AY to "A!", which the scanner later reads as two vowels.
     */
    private val cmuToPhomanMap = mapOf(
        "AA" to "A",
        "AE" to "@",
        "AH" to "^",
        "AO" to "O",
        "AW" to "AU",
        "AY" to "A!",
        "B" to "B",
        "CH" to "T#",
        "D" to "D",
        "DH" to "&",
        "EH" to "E",
        "ER" to "Cr",
        "EY" to "E!",
        "F" to "F",
        "G" to "G",
        "HH" to "H",
        "IH" to "!",
        "IY" to "!:",
        "JH" to "D3",
        "K" to "K",
        "L" to "L",
        "M" to "M",
        "N" to "N",
        "NG" to "Q",
        "OW" to "OU",
        "OY" to "O!",
        "P" to "P",
        "R" to "R",
        "S" to "S",
        "SH" to "#",
        "T" to "T",
        "TH" to "*",
        "UH" to "U",
        "UW" to "U:",
        "V" to "V",
        "W" to "W",
        "Y" to "J",
        "Z" to "Z",
        "ZH" to "3"

    )
    /**
     * Vowel codes of up to three characters. The W and J glide codes merge with the vowel that
     * follows into one compound vowel.
     */
    private val phomanToMoeumMap = mapOf(
        "!" to "ㅣ",
        "I" to "ㅣ",
        "^" to "ㅓ",
        "C" to "ㅓ",
        "c" to "ㅓ",
        "E" to "ㅔ",
        "A" to "ㅏ",
        "U" to "ㅜ",
        "O" to "ㅗ",
        "@" to "ㅐ",
        "q" to "ㅚ",
        "OU" to "ㅗ",
        "AUC" to "ㅏㅇㅝ",
        "UC" to "ㅝ",
        "W!" to "ㅟ",
        "W^" to "ㅝ",
        "WC" to "ㅝ",
        "WE" to "ㅞ",
        "WA" to "ㅘ",
        "WU" to "ㅜ",
        "WO" to "ㅝ",
        "WOU" to "ㅝ",
        "W@" to "ㅙ",
        "J!" to "ㅣ",
        "J^" to "ㅕ",
        "JC" to "ㅕ",
        "JE" to "ㅖ",
        "JA" to "ㅑ",
        "JU" to "ㅠ",
        "JO" to "ㅛ",
        "J@" to "ㅒ"

    )
    /**
     * Consonant codes of one or two characters, each mapped to a single initial jamo.
     */
    private val phomanToJaeumMap = mapOf(
        "S" to "ㅅ",
        "*" to "ㅅ",
        "#" to "ㅅ",
        "Z" to "ㅈ",
        "3" to "ㅈ",
        "F" to "ㅍ",
        "V" to "ㅂ",
        "&" to "ㄷ",
        "P" to "ㅍ",
        "T" to "ㅌ",
        "K" to "ㅋ",
        "TS" to "ㅊ",
        "T#" to "ㅊ",
        "D3" to "ㅈ",
        "DZ" to "ㅈ",
        "M" to "ㅁ",
        "N" to "ㄴ",
        "Q" to "ㅇ",
        "B" to "ㅂ",
        "D" to "ㄷ",
        "G" to "ㄱ",
        "L" to "ㄹ",
        "R" to "ㄹ",
        "r" to "ㄹ",
        "H" to "ㅎ"
    )


}
