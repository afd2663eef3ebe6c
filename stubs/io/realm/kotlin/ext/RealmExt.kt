/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: the reified query extension, realm.query<T>("field == $0", value).
 */
package io.realm.kotlin.ext

import io.realm.kotlin.Realm
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmObject

inline fun <reified T : RealmObject> Realm.query(query: String, vararg args: Any?): RealmQuery<T> =
    query(T::class, query, *args)
