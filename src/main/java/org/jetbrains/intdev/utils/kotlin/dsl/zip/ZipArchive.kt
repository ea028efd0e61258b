/*
 * Root of the zip DSL: it wraps a ZipOutputStream with an empty path prefix and counts the entries
 * opened so far. Writes go to whichever entry is open, and close only adds a placeholder when no
 * entry exists, leaving the stream open.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

import java.io.Closeable
import java.io.IOException
import java.util.zip.ZipOutputStream

class ZipArchive internal constructor(val outputStream: ZipOutputStream) : ZipContainer, Closeable {
    var entriesNumber = 0

    override val archive: ZipArchive = this

    override val path: String = ""

    fun write(value: ByteArray) = outputStream.write(value)

    @Throws(IOException::class)
    fun write(value: Int) = outputStream.write(value)

    fun write(value: String) = outputStream.write(value.toByteArray())

    override fun close() {
        // An archive without entries gets a placeholder entry
        if (entriesNumber == 0) {
            zipEntry(".empty") {
                write("No data in zip")
            }
        }
    }
}
