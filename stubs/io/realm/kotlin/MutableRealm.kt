/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: the receiver of Realm.writeBlocking, where copyToRealm stores a copy of an
 * object. The copies are committed only when the write block returns normally.
 */
package io.realm.kotlin

import io.realm.kotlin.types.RealmObject

class MutableRealm internal constructor(private val realm: Realm) {

    internal val pending = mutableListOf<RealmObject>()

    /** Stores a copy of [instance] (made with Java reflection) and returns that copy. */
    fun <T : RealmObject> copyToRealm(instance: T): T {
        realm.checkInSchema(instance.javaClass)
        val copy = copyObject(instance)
        pending += copy
        return copy
    }
}

/** A new instance made with the no-arg constructor, with every non-static field copied over. */
internal fun <T : Any> copyObject(source: T): T {
    val type = source.javaClass
    val copy = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    generateSequence<Class<*>>(type) { it.superclass }.forEach { cls ->
        cls.declaredFields
            .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .forEach { field ->
                field.isAccessible = true
                field.set(copy, field.get(source))
            }
    }
    return copy
}
