/*
 * zipArchive opens a ZipOutputStream and runs the body on a ZipArchive. use closes the archive,
 * which may add a placeholder entry, before the stream is finished or closed.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.ZipOutputStream
import kotlin.io.use

// Finishes the zip data but leaves the given stream open
fun zipArchive(
    outputStream: OutputStream,
    body: ZipArchive.() -> Unit
) {
    val out = ZipOutputStream(outputStream)
    ZipArchive(out).use(body)
    out.finish()
}

fun zipArchive(body: ZipArchive.() -> Unit): ByteArray {
    val byteStream = ByteArrayOutputStream()
    ZipOutputStream(byteStream).use {
        ZipArchive(it).use(body)
    }
    return byteStream.toByteArray()
}

fun ZipContainer.zipEntry(name: String, body: ZipEntry.() -> Unit) = ZipEntry(archive, path + encodeNameForZip(name)).use(body)

fun ZipContainer.zipDirectory(name: String, body: ZipDirectory.() -> Unit) = body(ZipDirectory(archive, path + "${encodeNameForZip(name)}/"))

/**
 * Trims the name and turns slashes into dashes, so " a/b.txt" becomes "a-b.txt"; only zipDirectory
 * adds real separators.
 */
private fun encodeNameForZip(name: String) = name.trim().replace("/", "-")
