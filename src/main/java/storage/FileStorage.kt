/*
 * Stores, loads and deletes byte content as files under the JVM temp directory, and uses each id
 * as a relative path.
 */
package storage

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class FileStorage : Storage {
    private val root: String = System.getProperty("java.io.tmpdir")

    private fun pathFor(name: String): Path = Paths.get(root, name)

    /**
     * Reads the whole stream before locking, so only directory creation and the write are
     * serialized.
     */
    override fun store(id: String, stream: InputStream): Long {
        val bytes = stream.readBytes()
        synchronized(this) {
            pathFor(id).also {
                it.parent.toFile().mkdirs()
                Files.write(it, bytes)
            }
        }
        return bytes.size.toLong()
    }

    /**
     * Any read failure, including a missing file, yields null.
     */
    override fun load(id: String): ByteArray? = try {
        Files.readAllBytes(pathFor(id))
    } catch (e: Exception) {
        null
    }


    /**
     * An id is kept whenever deletion throws nothing, even if no file existed.
     */
    override fun delete(vararg ids: String): List<String> = ids.mapNotNull { id ->
        pathFor(id).let {
            try {
                Files.deleteIfExists(it)
                id
            } catch (ex: Exception) {
                null
            }
        }
    }
}
