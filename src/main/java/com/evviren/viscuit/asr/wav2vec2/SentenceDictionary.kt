/*
 * Keeps a Realm-backed table that pairs a wav2vec sentence with a Whisper sentence. init must run
 * before any other call, because it opens the database held in realm, and close releases it.
 * addSentence inserts a copy, and findSentence returns the first exact match or null; after close
 * neither touches the database.
 */
package com.evviren.viscuit.asr.wav2vec2

import com.evviren.viscuit.util.LogUtil
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.ext.query

class SentenceDictionary {

    /**
     * Using this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var realm: Realm

    // Realm 데이터베이스 초기화
    fun init() {
        // Realm 인스턴스 가져오기 또는 생성
        val config = RealmConfiguration.create(schema = setOf(SentenceItem::class))
        realm = Realm.open(config)
    }
    // Realm 데이터베이스 닫기
    @Synchronized
    fun close() {
        realm.close()
    }

    // 데이터 추가
    @Synchronized
    fun addSentence(curData: SentenceItem) {
        // A Whisper answer that arrives after close (the service destroyed) is not stored.
        if (realm.isClosed()) return
        LogUtil.d("add sentence : "+curData.wav2VecSentence +" - "+curData.whisperSentence)
        realm.writeBlocking {
            // Builds a new object from the two fields, so curData itself is not handed to
            // copyToRealm.
            val item = SentenceItem().apply {
                wav2VecSentence = curData.wav2VecSentence
                whisperSentence = curData.whisperSentence
            }
            copyToRealm(item) // 데이터베이스에 추가
        }
    }

    // wav2vec 문장으로 저장된 항목 검색, 없으면 null
    @Synchronized
    fun findSentence(wav2vecSentence:String):SentenceItem?{
        // A capture recognized while the recognizer is destroyed finds nothing after close.
        if (realm.isClosed()) return null
        // $0 binds the argument as a parameter. Since addSentence never checks for duplicates,
        // several rows may match, and only results[0] is returned.
        val results = realm.query<SentenceItem>("wav2VecSentence == $0", wav2vecSentence).find()
        var result:SentenceItem? = null
        if(results.size == 0) {
            LogUtil.d("cannot find sentence Dictionary result")
        }else{
            LogUtil.d("find result : "+results[0])
            result = results[0]
        }
        return result
    }

}
