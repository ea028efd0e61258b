/*
 * Storage addressed by id: write a stream, read a stream back, delete.
 */
package org.jetbrains.intdev.utils.kotlin.storage

import java.io.InputStream

interface Storage {
    fun get(id: String): InputStream?
    fun put(id: String, stream: InputStream)
    fun delete(id: String)
}
