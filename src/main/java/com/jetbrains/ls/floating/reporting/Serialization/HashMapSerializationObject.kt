/*
 * Carries a map's entries as a nullable list of key-value pair objects, read and replaced through
 * plain accessors, with a factory that returns an instance already filled.
 */
package com.jetbrains.ls.floating.reporting.Serialization

public open class HashMapSerializationObject<K, V> {

    /**
     * Null until setItems or create assigns it.
     */
    private var items: List<PairSerializationObject<K, V>>? = null

    fun getItems(): List<PairSerializationObject<K, V>>? {
        return items
    }

    fun setItems(items: List<PairSerializationObject<K, V>>?) {
        this.items = items
    }

    companion object {
        fun <K, V> create(items: List<PairSerializationObject<K, V>>): HashMapSerializationObject<K, V> {
            val data = HashMapSerializationObject<K, V>()
            data.setItems(items)
            return data
        }
    }
}
