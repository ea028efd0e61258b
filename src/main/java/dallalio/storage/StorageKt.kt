@file:JvmName("StorageKt")

package dallalio.storage

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.DEFAULT_BUFFER_SIZE
import org.apache.commons.codec.binary.Base64
import org.joda.time.DateTime

/**
 * Date parts are not zero-padded, so month 3, day 5 gives ".../3/5/...". Message ids with equal
 * hash codes map to the same name.
 */
fun alternateMessageId(date: DateTime, messageId: String) =
        "${date.year}/${date.monthOfYear}/${date.dayOfMonth}/${Integer.toHexString(messageId.hashCode())}.eml"

private fun openConnection(url: String): HttpURLConnection {
    val urlObj = URL(url)
    val con = urlObj.openConnection() as? HttpURLConnection ?: error("Cannot open connection to $url")

    // User info before '@', such as "user:pass", is sent as Basic auth. Nothing is sent when the
    // part before '@' is empty.
    val authority = urlObj.authority!!
    val at = authority.indexOf('@')
    if (at > 0) {
        val authString = Base64.encodeBase64String(authority.substring(0, at).toByteArray())
        con.setRequestProperty("Authorization", "Basic $authString")
    }
    return con
}

fun getBytes(url: String): ByteArray? {
    val con = openConnection(url)
    con.requestMethod = "GET"

    val code = con.responseCode
    // A missing resource yields null. Any other non-2xx status throws.
    if (code == HttpURLConnection.HTTP_NOT_FOUND) return null
    if (code / 100 != 2) {
        error("Request GET $url cannot be executed. Server response code: $code")
    }

    val s = con.inputStream.buffered()
    try {
        return s.readBytes()
    } finally {
        s.close()
        con.disconnect()
    }
}

/**
 * The stream is closed even when reading throws.
 */
fun InputStream.readBytesAndClose(estimatedSize: Int = DEFAULT_BUFFER_SIZE): ByteArray =
    try {
        readBytes()
    } finally {
        close()
    }

fun putBytes(url: String, data: InputStream): Long {
    val con = openConnection(url)
    con.requestMethod = "PUT"
    con.doOutput = true

    try {
        // The returned size is the number of bytes sent.
        val size = con.outputStream.buffered().use { data.copyTo(it) }

        val code = con.responseCode
        if (code / 100 != 2) {
            error("Request PUT $url cannot be executed. Server response code: $code")
        }

        return size
    } finally {
        con.disconnect()
    }
}

fun post(url: String, props: List<Pair<String, String>>): String {
    val con = openConnection(url)
    con.requestMethod = "POST"
    for ((name, value) in props) {
        con.setRequestProperty(name, value)
    }
    // No request body is sent. The props go only as request headers.
    con.doOutput = false

    val r = con.inputStream.reader()
    val response = r.readText()
    r.close()

    val code = con.responseCode
    if (code / 100 != 2) {
        error("Request POST $url cannot be executed. Server response code: $code")
    }

    con.disconnect()

    return response
}
