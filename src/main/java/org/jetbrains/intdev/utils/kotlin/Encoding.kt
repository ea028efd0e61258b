/*
 * Extension functions that convert between strings or bytes and Base64, MIME Base64 or URL form
 * encoding, through the standard Java codecs.
 */
package org.jetbrains.intdev.utils.kotlin

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

fun String.encodeBase64(): String {
    // Kotlin's toByteArray defaults to UTF-8.
    return toByteArray().encodeBase64()
}

fun ByteArray.encodeBase64(): String {
    return Base64.getEncoder().encodeToString(this)
}

fun String.decodeBase64(): ByteArray {
    return Base64.getDecoder().decode(this)
}

fun String.encodeBase64ML(): ByteArray {
    // The MIME encoder wraps output into CRLF-separated lines, and this returns raw bytes, not a
    // String.
    return Base64.getMimeEncoder().encode(this.toByteArray())
}

fun String.decodeBase64ML(): ByteArray {
    return Base64.getMimeDecoder().decode(this)
}

fun String.encodeURL(): String {
    // Form encoding turns spaces into plus signs, not %20.
    return URLEncoder.encode(this, "UTF-8")
}

fun String.decodeURL(): String {
    return URLDecoder.decode(this, "UTF-8")
}
