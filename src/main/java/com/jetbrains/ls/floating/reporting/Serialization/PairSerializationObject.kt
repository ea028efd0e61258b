/*
 * A mutable key and value holder for one map entry. The no-argument constructor leaves both null,
 * and create sets both.
 */
package com.jetbrains.ls.floating.reporting.Serialization

/**
 * One entry of a serialized map.
 */
open class PairSerializationObject<K, V> {
    var key: K? = null
    var value: V? = null

    companion object {
        fun <K, V> create(key: K, value: V): PairSerializationObject<K, V> =
            PairSerializationObject<K, V>().also { it.key = key; it.value = value }
    }
}
