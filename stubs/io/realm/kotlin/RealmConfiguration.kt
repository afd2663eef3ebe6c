/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: RealmConfiguration.create(schema). Two configurations with the same schema
 * are equal and so open the same in-memory store.
 */
package io.realm.kotlin

import io.realm.kotlin.types.RealmObject
import kotlin.reflect.KClass

class RealmConfiguration private constructor(val schema: Set<KClass<out RealmObject>>) {

    override fun equals(other: Any?): Boolean = other is RealmConfiguration && other.schema == schema

    override fun hashCode(): Int = schema.hashCode()

    companion object {
        fun create(schema: Set<KClass<out RealmObject>>): RealmConfiguration = RealmConfiguration(schema.toSet())
    }
}
