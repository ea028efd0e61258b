/*
 * Stores each id as a file under the system temp directory, optionally inside a prefix subfolder;
 * put writes all bytes and get opens the file.
 */
package org.jetbrains.intdev.utils.kotlin.storage

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class TmpFileStorage(
    val prefix: String? = null
) : Storage {
    private val tmp: String = System.getProperty("java.io.tmpdir")

    private fun getFilePath(name: String): Path
            = Paths.get(tmp, "${prefix?.let{"$it/"} ?: ""}$name")

    @kotlin.jvm.Synchronized
    override fun put(id: String, stream: InputStream) {
        val filePath = getFilePath(id)
        // Creates the prefix folder, and any folders named in the id, before the write.
        filePath.parent.toFile().mkdirs()
        Files.write(filePath, stream.readBytes())
    }

    override fun get(id: String): InputStream? {
        return try {
            Files.newInputStream(getFilePath(id))
        } catch (t: Exception) {
            null
        }
    }

    override fun delete(id: String) {
        Files.delete(getFilePath(id))
    }
}
