/*
 * A list kept whole under one key, starting as an empty ArrayList; with the default codecs its
 * elements must be Java-serializable.
 */
package org.jetbrains.intdev.utils.kotlin.storage.structures

import org.jetbrains.intdev.utils.kotlin.serialization.JvmObjectSerialization
import org.jetbrains.intdev.utils.kotlin.storage.Storage

class StorageList<T>(
    key: String,
    storage: Storage,
    serializer: (List<T>) -> ByteArray = JvmObjectSerialization.getSerializer(),
    deserializer: (ByteArray) -> List<T> = JvmObjectSerialization.getDeserializer(),
) : StorageStructure<List<T>>(key, storage, { ArrayList<T>() }, serializer, deserializer)
