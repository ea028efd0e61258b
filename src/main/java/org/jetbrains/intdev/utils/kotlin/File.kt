/*
 * Writes a named file in a directory through a callback, appending if it already exists, then
 * closes the stream.
 */
package org.jetbrains.intdev.utils.kotlin

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

@Suppress("unused")
fun File.directoryEntry(name: String, body: (OutputStream) -> Unit) {
    resolve(name).let { nestedEntry -> FileOutputStream(nestedEntry, nestedEntry.exists()).use { body(it) } }
}
