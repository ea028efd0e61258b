/*
 * Stores a LinkedHashMap in its file through Java serialization; the private constructor leaves
 * createOrOpen as the only way to get an instance.
 */
package org.jetbrains.intdev.utils.kotlin.collection

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.slf4j.LoggerFactory

public class PersistantMap<K, V> private constructor(private val file: File) : LinkedHashMap<K, V>(), Serializable {
    /**
     * Each save writes the whole map again, replacing the file's previous contents.
     */
    public fun saveToFile(): Unit = ObjectOutputStream(file.outputStream()).use { it.writeObject(this) }

    companion object {
        private val logger = LoggerFactory.getLogger(PersistantMap::class.java)

        /**
         * A missing or zero-length file gives an empty map bound to that file.
         */
        fun <K, V> createOrOpen(file: File): PersistantMap<K, V> = if (file.exists() && file.length() != 0L) {
            try {
                file.inputStream().use { ObjectInputStream(it).readObject() as PersistantMap<K, V> }
            } catch (e: Exception) {
                // A failed read is logged and yields an empty map on the same file, so the next
                // save overwrites what was there.
                logger.warn("failed to open file '${file.absolutePath}'", e)
                PersistantMap(file)
            }
        } else PersistantMap(file)
    }
}
