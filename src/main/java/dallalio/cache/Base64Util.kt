package dallalio.cache

import dallalio.storage.readBytesAndClose
import java.io.InputStream
import java.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encodes the identities that tickets store (machine, user, host) and reads mail content.
 */
object Base64Util {
    fun encode(value: String?): String = Base64.getEncoder().encodeToString(value.orEmpty().toByteArray(Charsets.UTF_8))

    /**
     * Host names and addresses compare without case.
     */
    fun encodeHost(host: String?): String = encode(host?.lowercase())

    fun logger(): Logger? = LoggerFactory.getLogger(Base64Util::class.java)

    fun readAllBytes(stream: InputStream): ByteArray = stream.readBytesAndClose()
}
