/*
 * Constructing an entry starts a zip entry at the given path and increments the archive's count.
 * Writes go through the archive until close ends that entry, so the next entry can begin.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

import java.io.Closeable
import java.io.IOException
import java.util.zip.ZipOutputStream

class ZipEntry internal constructor(private val archive: ZipArchive, path: String) : Closeable {
    val outputStream: ZipOutputStream

    init {
        archive.outputStream.putNextEntry(java.util.zip.ZipEntry(path))
        archive.entriesNumber++
        outputStream = archive.outputStream
    }

    fun write(value: ByteArray) = archive.write(value)

    @Throws(IOException::class)
    fun write(value: Int) = archive.write(value)

    fun write(value: String) = archive.write(value)

    @Throws(IOException::class)
    override fun close() = archive.outputStream.closeEntry()
}
