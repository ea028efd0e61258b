/*
 * Helpers over JavaMail parts and messages: MIME type checks, walking multipart bodies, finding
 * attachments, turning inline images into data URIs, and clearing reply or forward prefixes from
 * subjects and addresses from free text. getBodyParts is the shared entry point, and the message
 * and attachment helpers build on it. The address helpers run regex candidates through
 * InternetAddress validation via expectException.
 */
package dallalio.cache

import java.io.InputStream
import java.util.Collections
import java.util.Locale
import javax.mail.Flags
import javax.mail.Header
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeUtility
import org.jetbrains.intdev.utils.kotlin.encodeBase64
import org.jetbrains.intdev.utils.kotlin.orFalse

private val emailPattern = "[A-z0-9._%+-]+@[A-z0-9.-]+\\.[A-z]{2,6}".toRegex()
/**
 * Matched in listed order, so the variant ending in "|" is listed before its shorter form and is
 * tried first.
 */
private val prefixes = setOf(
    "RE:",
    "FWD:",
    "FW:",
    "RV:",
    "ENC:",
    "AW:",
    "WG:",
    "Antwort:",
    "R:",
    "I:",
    "Odp:",
    "Pd:",
    "SV:",
    "VS:",
    "VL:",
    "VB:",
    "FS:",
    "REF:",
    "TR:",
    "回复:",
    "转发:",
    "回覆:",
    "轉寄:",
    "На:",
    "Update:",
    "[EXT]",
    "[EXTERNAL]",
    "[BULK]",
    "[Request received]",
    "[Acme SANDBOX]",
    "[Acme]",
    "Request received:",
    "Acme:",
    "We are Solving ticket:",
    "Pending request:",
    "Notice before the due date -",
    "Please reply here instead |",
    "Please reply here instead"
)

fun Part.isPlainText(): Boolean = isMimeType("text/plain")

fun Part.isHtml() = isMimeType("text/html")

fun Part.isMultipart() = isMimeType("multipart/*")

fun Part.isAlternative() = isMimeType("multipart/alternative")

fun Part.isRelated() = isMimeType("multipart/related")

/**
 * Yields an empty list when the content is not a Multipart or reading it throws.
 */
fun Part.getBodyParts(): List<Part> = Base64Util.logger()
    .let { logger ->
        try {
            content as? Multipart
        } catch (e: Exception) {
            logger?.error(e.message, e)
            null
        }
    }
    ?.let { content -> (0 until content.count).map { i -> content.getBodyPart(i) } }
    ?: emptyList()

fun Part.isRfc822Message() = isMimeType("message/rfc822")

fun Part.getEmbeddedMessage(): Message = content as Message

fun Part.isImage() = contentType.contains("image/")

// Maps every Content-ID of this image part to an inline data URI "src" attribute
fun Part.getInlineImageSources(): List<Pair<String, String>> {
    // Throws ClassCastException unless the content is a stream.
    val stream = content as InputStream
    val bytes = stream.readBytes()
    val data = bytes.encodeBase64()
    // Drops parameters, e.g. "image/png; name=a.png" becomes "image/png".
    val mimeType = contentType.let { contentTypeString ->
        val index = contentTypeString.indexOf(";")
        if (index >= 0) contentTypeString.substring(0, index) else contentTypeString
    }
    val src = "src=\"data:$mimeType;base64,$data\""
    // Every Content-ID value gets the same src, with angle brackets removed, e.g. "<img1@x>"
    // becomes "img1@x".
    return getHeader("Content-ID")?.map {
        (if (it.startsWith("<") && it.endsWith(">")) it.substring(1, it.length - 1) else it) to src
    } ?: emptyList()
}

/**
 * An exception while reading the disposition becomes null, which orFalse then turns into false.
 */
fun Part.isAttachment() = try {
    Part.ATTACHMENT == disposition
} catch (e: Exception) {
    null
}.orFalse()

fun Part.isPdfAttachment(): Boolean {
    if (!isAttachment()) return false
    val index = contentType.indexOf(';')
    val mimeType = if (index >= 0) contentType.substring(0, index) else contentType
    return "application/pdf" == mimeType
}

fun Part.getHeaderList(): List<Header> = Collections.list(allHeaders).map { it as Header }

/**
 * Returns "" when there is no file name or it decodes to empty.
 */
fun Part.getDecodedFileName(): String = fileName?.let { MimeUtility.decodeText(it) }.takeUnless { it.isNullOrEmpty() } ?: ""

/**
 * String content is encoded as UTF-8, and any other content type gives an empty array.
 */
fun Part.getContentBytes(): ByteArray = when (val value = content) {
    is InputStream -> Base64Util.readAllBytes(value)
    is String -> value.toByteArray()
    else -> byteArrayOf()
}

/**
 * Searches only top-level parts and matches the decoded name exactly.
 */
fun Message.findAttachment(attachmentName: String): Part? = getBodyParts().firstOrNull { part ->
    part.isAttachment() && attachmentName == part.getDecodedFileName()
}

/**
 * Flattens only one level of multipart nesting before filtering.
 */
fun Message.getAttachments() = getBodyParts().fold(mutableListOf<Part>()) { acc, part ->
    acc.also { acc.addAll(if (part.isMultipart()) part.getBodyParts() else listOf(part)) }
}.filter { it.isAttachment() }

fun Message.isSeen(): Boolean = isSet(Flags.Flag.SEEN)

fun Message.markSeen() {
    setFlag(Flags.Flag.SEEN, true)
}

fun Message.markDeleted() {
    setFlag(Flags.Flag.DELETED, true)
}

/**
 * Recurses until no prefix matches, ignoring case, e.g. "RE: Fwd: Hi" gives "Fwd: Hi" and then
 * "Hi".
 */
tailrec fun String.stripReplyPrefixes(): String {
    var subject = trim()
    prefixes.find { prefix -> subject.startsWith(prefix, ignoreCase = true) }?.let { prefix ->
        subject = subject.substring(prefix.length).trim()
        return subject.stripReplyPrefixes()
    }
    return subject
}

/**
 * Returns true when nothing is thrown and false when exactly T is thrown. Any other exception,
 * subclasses of T included, is wrapped and rethrown.
 */
inline fun <reified T : Exception> expectException(block: () -> Unit): Boolean {
    try {
        block()
    } catch (e: Exception) {
        if (e::class == T::class) return false
        throw Exception("Exception of type ${T::class} was expected, got ${e::class}", e)
    }
    return true
}

/**
 * Returns the first regex match that passes InternetAddress validation, or "" if none does.
 */
fun String.extractEmail() = emailPattern.findAll(this).map { it.value.trim() }
    .firstOrNull { it.isNotEmpty() && it.isValidAddress() } ?: ""

private fun String.isValidAddress() = expectException<AddressException> {
    InternetAddress(this).validate()
}

fun String.normalizeEmail() = extractEmail().toLowerCase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: error("Invalid email")
