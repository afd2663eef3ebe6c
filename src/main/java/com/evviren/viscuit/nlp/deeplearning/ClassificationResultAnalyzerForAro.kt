/*
 * Turns six-label model output into a ClassifiedIntention. Sigmoid scores become 0/1 flags by
 * threshold; the first four flags name domains and the last two name intentions. Each group lists
 * its passing labels in index order, or only "Unspecified" when none pass.
 */
package com.evviren.viscuit.nlp.deeplearning

import com.evviren.viscuit.nlp.dto.ClassifiedIntention
import com.evviren.viscuit.nlp.math.Sigmoid
import java.util.ArrayList

class ClassificationResultAnalyzerForAro: ClassificationResultAnalyzer{
  companion object {
    /**
     * The comparison is strictly greater-than, so a score of exactly 0.7 counts as 0.
     */
    private const val CLASSIFICATION_CRITERIA = 0.7
    private const val LABELNAMES_LENGTH: Int = 6
    private const val DOMAIN_LENGTH: Int = 4
    private const val INTENTION_LENGTH: Int = 2
  }
  val labelNames = arrayOf("자연감상", "사진촬영", "영상촬영", "메인화면", "열기", "찍기")

  override fun getLabelNamesLength(): Int { return LABELNAMES_LENGTH }
  override fun getDomainLength(): Int { return DOMAIN_LENGTH }
  override fun getIntentionLength(): Int { return INTENTION_LENGTH }

  override fun analyze(logits: Array<FloatArray>): ClassifiedIntention {
    // Only the first six scores of the single batch row are used.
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
   * More than one domain can come back: flags [0,1,1,0,0,1] yield labelNames[1] and labelNames[2].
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

  /**
   * Covers indices 4 and 5; flags [1,0,0,0,0,0] give ["Unspecified"] here even though a domain was
   * found.
   */
  private fun findIntention(classifiedResults: IntArray): ArrayList<String> {
    val intentionList: ArrayList<String> = ArrayList()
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
