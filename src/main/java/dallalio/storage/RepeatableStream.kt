package dallalio.storage

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream

/**
 * Holds the input so it can be read again any number of times. The input stream passed in is not
 * closed here.
 */
class RepeatableStream(ins: InputStream, threshold: Int = 64 * 1024) : Closeable {

    private var bytesRead: Long = 0
    private var bytes: ByteArray? = null
    private var file: File? = null
    val size: Long

    // Data is kept in memory until the threshold is reached, the rest goes to a temp file
    init {
        // The buffer starts at 16 KiB and doubles whenever it is full: 16, 32, then 64 KiB with the
        // default threshold.
        var buffer = ByteArray(16*1024)
        var r = ins.read(buffer)
        while (r >= 0) {
            bytesRead += r

            if (bytesRead >= threshold) break

            if (bytesRead.toInt() == buffer.size) {
                val larger = ByteArray(buffer.size * 2)
                System.arraycopy(buffer, 0, larger, 0, bytesRead.toInt())
                buffer = larger
            }

            r = ins.read(buffer, bytesRead.toInt(), buffer.size - bytesRead.toInt())
        }

        // A positive last read means input was still coming at the threshold, so everything goes
        // to a temp file.
        if (r > 0) {
            val f = File.createTempFile("repstream", "temp")
            try {
                f.outputStream().use { os ->
                    os.write(buffer, 0, bytesRead.toInt())
                    bytesRead += ins.copyTo(os)
                }
            } catch (e: Exception) {
                f.delete()
                throw e
            }
            file = f
        } else {
            this.bytes = buffer
        }

        size = bytesRead
    }

    /**
     * Each access opens a fresh stream from the start.
     */
    val stream: InputStream
        get() = file?.inputStream()?.buffered()
            ?: bytes?.let { ByteArrayInputStream(it, 0, bytesRead.toInt()) }
            ?: error("Closed?")

    /**
     * Deletes only the temp file. Memory-held data is untouched.
     */
    override fun close() {
        file?.delete()
    }
}
