/*
 * Packs every regular file under directory into archiveFile, creating parent folders first. Each
 * relative path goes through zipEntry's encoding, so sub/a.txt is stored as sub-a.txt, and an
 * empty tree yields only the placeholder entry.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

import java.io.File
import java.nio.file.Files
import kotlin.io.relativeTo
import kotlin.io.use
import kotlin.io.walkBottomUp

fun zipDirectory(
    archiveFile: File,
    directory: File
): File {
    archiveFile.parentFile?.mkdirs()
    archiveFile.createNewFile()
    archiveFile.outputStream().use {
        zipArchive(it) {
            directory.walkBottomUp().forEach { file ->
                if (file.isFile) {
                    zipEntry(file.relativeTo(directory).path) {
                        Files.copy(file.toPath(), outputStream)
                    }
                }
            }
        }
    }
    return archiveFile
}
