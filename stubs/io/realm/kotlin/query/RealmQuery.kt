/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: a query built by Realm.query and run by find(). Only equality on fields
 * is supported, "<field> == $<n>", optionally several joined with AND or &&; the field is read
 * with Java reflection and compared with equals to argument n. Anything else throws
 * IllegalArgumentException. find() returns copies of the matching objects, in insertion order.
 */
package io.realm.kotlin.query

import io.realm.kotlin.types.RealmObject
import java.lang.reflect.Field

class RealmQuery<T : RealmObject> internal constructor(
    type: Class<T>,
    query: String,
    args: List<Any?>,
    private val source: () -> List<T>,
) {
    private val conditions: List<Pair<Field, Any?>> = query.split(SEPARATOR).map { condition ->
        val match = requireNotNull(CONDITION.matchEntire(condition.trim())) { "Unsupported query: $query" }
        val (fieldName, index) = match.destructured
        val field = findField(type, fieldName)
            ?: throw IllegalArgumentException("${type.name} has no field $fieldName")
        val argIndex = index.toInt()
        require(argIndex < args.size) { "No argument \$$argIndex for query: $query" }
        field.isAccessible = true
        field to args[argIndex]
    }

    fun find(): List<T> = source().filter { item -> conditions.all { (field, value) -> field.get(item) == value } }

    private companion object {
        val SEPARATOR = Regex("\\s+(?:AND|and|&&)\\s+")
        val CONDITION = Regex("([A-Za-z_][A-Za-z0-9_]*)\\s*==\\s*\\$(\\d+)")

        fun findField(type: Class<*>, name: String): Field? =
            generateSequence(type) { it.superclass }
                .mapNotNull { cls -> cls.declaredFields.firstOrNull { it.name == name } }
                .firstOrNull()
    }
}
