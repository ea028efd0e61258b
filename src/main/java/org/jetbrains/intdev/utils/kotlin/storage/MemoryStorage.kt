/*
 * Keeps each id's bytes in a concurrent in-memory map; put reads the whole stream, and get returns
 * a fresh stream over the stored array.
 */
package org.jetbrains.intdev.utils.kotlin.storage

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class MemoryStorage : Storage {
    private val content = ConcurrentHashMap<String, ByteArray>()

    override fun get(id: String): InputStream? = content[id]?.let { ByteArrayInputStream(it) }
    override fun put(id: String, stream: InputStream) {
        content[id] = stream.readBytes()
    }

    override fun delete(id: String) {
        content.remove(id)
    }
}
