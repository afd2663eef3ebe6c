/*
 * Replacement for the outside library Realm Kotlin (io.realm.kotlin, object store), written from
 * the project's calls: the marker interface of classes kept in a Realm.
 */
package io.realm.kotlin.types

interface RealmObject
