/*
 * Persists two sentence strings together as one Realm object, each starting empty.
 */
package com.evviren.viscuit.asr.wav2vec2

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import org.mongodb.kbson.BsonObjectId

class SentenceItem : RealmObject {

    @PrimaryKey
    var _id: BsonObjectId = BsonObjectId()
    var wav2VecSentence: String = ""
    var whisperSentence: String = ""
}
