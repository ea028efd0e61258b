/*
 * Stores and fetches content by id under the base URL, joining the two with a slash.
 */
package dallalio.storage

import java.io.InputStream

class WebDavStorage(val url: String): Storage {
    override fun put(id: String, stream: InputStream) = putBytes("$url/$id", stream)
    override fun get(id: String): ByteArray? = getBytes("$url/$id")
}
