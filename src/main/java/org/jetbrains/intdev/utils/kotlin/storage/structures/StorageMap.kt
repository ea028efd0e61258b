/*
 * A map kept whole under one key, starting as an empty HashMap, rewritten in full on every change
 * and using Java serialization by default.
 */
package org.jetbrains.intdev.utils.kotlin.storage.structures

import org.jetbrains.intdev.utils.kotlin.serialization.JvmObjectSerialization
import org.jetbrains.intdev.utils.kotlin.storage.Storage

class StorageMap<E, T>(
    key: String,
    storage: Storage,
    serializer: (Map<E, T>) -> ByteArray = JvmObjectSerialization.getSerializer(),
    deserializer: (ByteArray) -> Map<E, T> = JvmObjectSerialization.getDeserializer(),
) : StorageStructure<Map<E, T>>(key, storage, { HashMap<E, T>() }, serializer, deserializer) {
}
