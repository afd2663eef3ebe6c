/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: Realm.open(config), close(), isClosed(), writeBlocking { copyToRealm(...) }
 * and the query extension. Objects are kept in memory, in one store per configuration shared by
 * every Realm opened with an equal configuration, for the life of the process. All access to a
 * store is synchronized on it. Only classes in the configuration's schema are accepted.
 */
package io.realm.kotlin

import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmObject
import kotlin.reflect.KClass

class Realm private constructor(val configuration: RealmConfiguration) {

    private val store: MutableList<RealmObject> = synchronized(stores) {
        stores.getOrPut(configuration) { mutableListOf() }
    }

    @Volatile
    private var closed = false

    fun close() {
        closed = true
    }

    fun isClosed(): Boolean = closed

    fun <R> writeBlocking(block: MutableRealm.() -> R): R {
        checkOpen()
        return synchronized(store) {
            val transaction = MutableRealm(this)
            val result = transaction.block()
            store.addAll(transaction.pending)
            result
        }
    }

    fun <T : RealmObject> query(clazz: KClass<T>, query: String, vararg args: Any?): RealmQuery<T> {
        checkOpen()
        checkInSchema(clazz.java)
        val type = clazz.java
        return RealmQuery(type, query, args.toList()) {
            checkOpen()
            synchronized(store) { store.filter { type.isInstance(it) }.map { type.cast(copyObject(it)) } }
        }
    }

    internal fun checkInSchema(type: Class<*>) {
        require(configuration.schema.any { it.java == type }) { "${type.name} is not part of the schema" }
    }

    private fun checkOpen() {
        check(!closed) { "Realm is closed" }
    }

    companion object {
        private val stores = HashMap<RealmConfiguration, MutableList<RealmObject>>()

        fun open(configuration: RealmConfiguration): Realm = Realm(configuration)
    }
}
