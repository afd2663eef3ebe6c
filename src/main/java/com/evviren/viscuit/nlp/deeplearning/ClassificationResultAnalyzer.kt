/*
 * Contract that turns model logits into domain and intention labels and reports the label counts.
 */
package com.evviren.viscuit.nlp.deeplearning

import com.evviren.viscuit.nlp.dto.ClassifiedIntention

interface ClassificationResultAnalyzer {
  fun getLabelNamesLength(): Int
  fun getDomainLength(): Int
  fun getIntentionLength(): Int
  fun analyze(logits: Array<FloatArray>): ClassifiedIntention
}
