/*
 * Converts any object to bytes with Java's built-in object serialization and back, returning each
 * direction as a function so storage structures can use them as default codecs.
 */
package org.jetbrains.intdev.utils.kotlin.serialization

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object JvmObjectSerialization {
    fun <T : Any> getSerializer(): (T) -> ByteArray =
        { obj ->
            val outputStream = ByteArrayOutputStream().use { stream ->
                ObjectOutputStream(stream).use { objectOutputStream ->
                    objectOutputStream.writeObject(obj)
                    objectOutputStream.flush()
                }
                stream
            }
            outputStream.toByteArray()
        }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getDeserializer(): (ByteArray) -> T =
        { arr ->
            val inputStream = ByteArrayInputStream(arr)
            ObjectInputStream(inputStream).use { objectInputStream ->
                objectInputStream.readObject() as T
            }
        }
}
