package dallalio.storage

import java.io.InputStream

class MemoryStorage : Storage {
    val content = HashMap<String, ByteArray>()

    /**
     * Reads the whole stream before taking the lock, so a slow input does not block other callers.
     * A repeated id replaces the earlier bytes.
     */
    override fun put(id: String, stream: InputStream): Long {
        val bytes = stream.readBytes()
        synchronized(this) {
            content.put(id, bytes)
        }
        return bytes.size.toLong()
    }

    override fun get(id: String): ByteArray? = synchronized(this) { content[id] }
}
