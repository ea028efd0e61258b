package dallalio.storage

import java.io.InputStream

interface Storage {
    fun put(id: String, stream: InputStream): Long
    /**
     * Returns the size measured by the RepeatableStream, not the value from the stream overload.
     */
    fun put(id: String, stream: RepeatableStream): Long {
        stream.stream.use { put(id, it) }
        return stream.size
    }

    fun get(id: String): ByteArray?
}
