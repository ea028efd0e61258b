/*
 * A FIFO queue kept under one key, starting as an empty ArrayDeque; each append or poll loads the
 * whole queue, edits it and writes it back.
 */
package org.jetbrains.intdev.utils.kotlin.storage.structures

import java.util.ArrayDeque
import java.util.Queue
import org.jetbrains.intdev.utils.kotlin.serialization.JvmObjectSerialization
import org.jetbrains.intdev.utils.kotlin.storage.Storage

class StorageQueue<T : Any>(
    key: String,
    storage: Storage,
    serializer: (Queue<T>) -> ByteArray = JvmObjectSerialization.getSerializer(),
    deserializer: (ByteArray) -> Queue<T> = JvmObjectSerialization.getDeserializer(),
) : StorageStructure<Queue<T>>(key, storage, { ArrayDeque<T>() }, serializer, deserializer) {
    fun append(value: T) {
        this.change {
            it.offer(value)
            it
        }
    }

    fun poll(): T? {
        // The lambda must return the queue, so the polled element is captured here; it stays null
        // when the queue is empty.
        var value: T? = null
        this.change {
            value = it.poll()
            it
        }
        return value
    }
}
