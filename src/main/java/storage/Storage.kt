package storage

import java.io.InputStream

/**
 * load reports unreadable content as null rather than throwing, so callers must handle a missing
 * result.
 */
interface Storage {
    /** Store stream and return number of bytes stored */
    fun store(id: String, stream: InputStream): Long

    /** Delete files/ids and return the ids whose deletion did not fail */
    fun delete(vararg ids: String): List<String>

    /** Load file contents for id or null if it cannot be read */
    fun load(id:String):ByteArray?
}
