/*
 * Base for collections stored whole under one key: every read deserializes the stored bytes, and
 * every change writes a full new copy.
 */
package org.jetbrains.intdev.utils.kotlin.storage.structures

import java.io.ByteArrayInputStream
import org.jetbrains.intdev.utils.kotlin.serialization.JvmObjectSerialization
import org.jetbrains.intdev.utils.kotlin.storage.Storage

abstract class StorageStructure<T : Any>(
    val key: String,
    val storage: Storage,
    val empty: () -> T,
    val serializer: (T) -> ByteArray = JvmObjectSerialization.getSerializer(),
    val deserializer: (ByteArray) -> T = JvmObjectSerialization.getDeserializer()
) {
    init {
        // Seeds the key with the empty value only when nothing is stored yet, so existing data
        // survives; the probe stream is closed at once.
        val result = storage.get(key)?.also { it.close() }
        if (result == null)
            storage.put(key, ByteArrayInputStream(serializer(empty())))
    }

    @Synchronized
    fun change(body: (T) -> T) {
        // Stores whatever body returns, so body may either mutate its argument or return a new
        // value.
        storage.put(key, ByteArrayInputStream(serializer(body(toCollection()))))
    }

    fun toCollection(): T {
        // The !! relies on init having seeded the key.
        val stream = storage.get(key)!!
        return deserializer(stream.use { it.readBytes() })
    }

    fun clear() {
        storage.put(key, ByteArrayInputStream(serializer(empty())))
    }
}
