/*
 * Turns 44-label model output into a ClassifiedIntention. Sigmoid scores above 0.5 become flags;
 * labels 0 to 20 are domains and 21 to 43 are intentions. Each group lists every passing label in
 * index order, or only "Unspecified" if none pass. ClassificationNlp uses it for the Ccockpit
 * configuration and sizes the logits buffer from getLabelNamesLength.
 */
package com.evviren.viscuit.nlp.deeplearning

import com.evviren.viscuit.nlp.dto.ClassifiedIntention
import com.evviren.viscuit.nlp.math.Sigmoid
import java.util.ArrayList

class ClassificationResultAnalyzerForCcockpit:ClassificationResultAnalyzer {

  companion object {
    /**
     * A lower bar than the six-label analyzer uses; a score of exactly 0.5 is still rejected.
     */
    private const val CLASSIFICATION_CRITERIA = 0.5
    private const val LABELNAMES_LENGTH: Int = 44
    private const val DOMAIN_LENGTH: Int = 21
    private const val INTENTION_LENGTH: Int = 23
  }
  /**
   * Entries must follow the model's output order, and their count, 21 domains plus 23 intentions,
   * must equal LABELNAMES_LENGTH.
   */
  val labelNames = arrayOf("날씨", "차량 히터", "차량 에어컨", "차량 송풍모드", "차량 내부순환모드",
    "내비게이션", "차량 보험사 연락", "열선시트", "통풍시트", "라디오", "음악",
    "엔진오일", "블랙박스", "기름양", "차량 자율 주행 모드", "전화", "문자",
    "일정", "모드 설정", "디스플레이 전원", "메뉴 화면", "내비게이션 즐겨찾기",
    "내비게이션 최근 목적지", "내비게이션 목적지 검색", "내비게이션 경로취소", "내비게이션 도착예정",
    "일간", "주간", "특정장소", "올리기", "내리기", "온도", "세기", "단계", "방향",
    "최소", "최대", "운전석", "조수석", "끄기", "켜기", "설정하기", "다음", "이전")

  override fun getLabelNamesLength(): Int { return LABELNAMES_LENGTH }
  override fun getDomainLength(): Int { return DOMAIN_LENGTH }
  override fun getIntentionLength(): Int { return INTENTION_LENGTH }

  override fun analyze(logits: Array<FloatArray>): ClassifiedIntention {
    // Only the first 44 scores of the single batch row are used.
    val sigmoidValues = Sigmoid(logits[0]).getResult(LABELNAMES_LENGTH)

    // Apply threshold
    val classifiedResults = IntArray(LABELNAMES_LENGTH)
    for (j in 0 until LABELNAMES_LENGTH) {
      classifiedResults[j] = if (sigmoidValues[j] > CLASSIFICATION_CRITERIA) 1 else 0
    }

    return ClassifiedIntention(
      findDomain(classifiedResults),
      findIntention(classifiedResults))
  }

  /**
   * Example: flags set at indices 0, 31 and 40 give domain labelNames[0] and intentions
   * labelNames[31] and labelNames[40].
   */
  private fun findDomain(classifiedResults: IntArray): ArrayList<String> {
    val domainList: ArrayList<String> = ArrayList()
    if (classifiedResults.slice(0 until DOMAIN_LENGTH).sum() < 1) {
      domainList.add("Unspecified")
    } else {
      // Find domain
      for (j in 0 until DOMAIN_LENGTH) {
        if (classifiedResults[j] == 1) {
          domainList.add(labelNames[j])
        }
      }
    }

    // Result domains
    return domainList
  }

  private fun findIntention(classifiedResults: IntArray): ArrayList<String> {
    val intentionList: ArrayList<String> = ArrayList()
    // The slice covers indices 21 through 43, right after the domain block.
    if (classifiedResults.slice(DOMAIN_LENGTH until LABELNAMES_LENGTH).sum() < 1) {
      intentionList.add("Unspecified")
    } else {
      // Find intention
      for (j in DOMAIN_LENGTH until LABELNAMES_LENGTH) {
        if (classifiedResults[j] == 1) {
          intentionList.add(labelNames[j])
        }
      }
    }

    // Result intentions
    return intentionList
  }
}
