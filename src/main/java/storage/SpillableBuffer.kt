/*
 * Reads a stream once into memory or a temp file, so openStream can replay it repeatedly; close
 * removes any temp file.
 */
package storage

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Buffers an input stream so it can be read repeatedly: small content stays in
 * memory, content reaching the threshold spills to a temporary file.
 */
class SpillableBuffer(ins: InputStream, threshold: Int = 64 * 1024) : Closeable {
    private var bytesRead = 0L
    private var memory: ByteArray? = null
    private var spillFile: File? = null
    val totalLength: Long

    init {
        var bytes = ByteArray(16 * 1024)
        var read = ins.read(bytes)
        while (read >= 0) {
            bytesRead += read
            if (bytesRead >= threshold) break
            // Keeps at least 1024 free bytes per read, e.g. 15400 read of 16384 doubles the buffer
            // to 32768.
            if (bytesRead + 1024 > bytes.size) {
                bytes = bytes.copyOf(bytes.size * 2)
            }
            read = ins.read(bytes, bytesRead.toInt(), bytes.size - bytesRead.toInt())
        }
        // A positive last read means the threshold stopped reading early, so the buffered bytes
        // and the remainder go to disk.
        if (read > 0) {
            val out = File.createTempFile("repstream", "temp")
            out.outputStream().use {
                it.write(bytes, 0, bytesRead.toInt())
                bytesRead += ins.copyTo(it)
            }
            spillFile = out
        } else {
            memory = bytes
        }
        totalLength = bytesRead
    }

    fun openStream() =
        spillFile?.inputStream()
            ?: (memory?.inputStream(0, bytesRead.toInt()) ?: throw IllegalStateException("Closed?"))

    /**
     * Only the spill file is deleted; in-memory content stays readable.
     */
    override fun close() {
        spillFile?.delete()
    }
}
