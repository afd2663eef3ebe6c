/*
 * Lets a client plug in its own intent and entity recognition for recognised text, where any part
 * of the result may be null.
 */
package com.evviren.viscuit.nlp

import com.evviren.viscuit.nlp.dto.ClassifiedIntention
import com.evviren.viscuit.nlp.dto.NamedEntity
import java.util.ArrayList

interface CustomNlpManager {

    fun doCustomRecognition(stt: String):
            Pair<ClassifiedIntention?, ArrayList<NamedEntity>?>?
}
