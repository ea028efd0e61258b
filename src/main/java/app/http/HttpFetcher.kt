/*
 * Performs a GET on a URL and returns the body as bytes or text. Only HTTP(S) connections are
 * accepted. A 200 returns the body, 403 and 404 are logged and give null, and any other status
 * throws with whatever error body could be read.
 */
package app.http

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.slf4j.LoggerFactory

object HttpFetcher {
    private val log = LoggerFactory.getLogger(HttpFetcher::class.java)

    /**
     * Null key and trust managers make the context use the platform defaults; HTTPS connections
     * share this one factory.
     */
    private val socketFactory = SSLContext.getInstance("TLSv1.2").also {
        it.init(null, null, SecureRandom())
    }.socketFactory

    fun fetchBytes(url: String) = with(URL(url).openConnection()) {
        connectTimeout = 3000
        readTimeout = 10000
        if (this is HttpURLConnection) {
            if (this is HttpsURLConnection) {
                sslSocketFactory = socketFactory
            }
            // This is read only for unexpected statuses: error statuses carry their message in the
            // error stream; N/A when there is none.
            val bytes = lazy {
                try {
                    (errorStream ?: inputStream).use { it.buffered().readBytes() }
                } catch (e: Exception) {
                    log.warn("Failed to load content from $url", e)
                    null
                }
            }
            // Reading responseCode sends the request, so connection or I/O failures throw from
            // here instead of yielding null.
            when (responseCode) {
                HttpURLConnection.HTTP_OK -> inputStream.use { it.buffered().readBytes() }
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    log.warn("GET request to $url returned $responseCode")
                    null
                }
                else -> throw IllegalStateException("GET request to $url returned $responseCode with error ${bytes.value?.let { String(it) } ?: "N/A"}")
            }
        } else throw IllegalArgumentException("$url is not an instance of ${HttpURLConnection::class.simpleName}")
    }

    /**
     * Bytes are decoded as UTF-8; a null from fetchBytes passes straight through.
     */
    fun fetchString(url: String) = fetchBytes(url)?.let(::String)
}
