/*
 * Extensions that classify JavaMail parts by MIME type and walk multipart content into child
 * parts. They also turn inline images into data-URI sources keyed by Content-ID, and find
 * attachments by disposition and decoded file name. Message helpers read or set the SEEN and
 * DELETED flags, and throwsExpected checks which exception class a block throws.
 */
package app.cache

import java.io.InputStream
import javax.mail.Flags
import javax.mail.Header
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeUtility
import dallalio.storage.readBytesAndClose
import org.jetbrains.intdev.utils.kotlin.encodeBase64
import org.jetbrains.intdev.utils.kotlin.orFalse

val Part.isPlainText: Boolean
  get() = isMimeType("text/plain")

val Part.isHtml: Boolean
  get() = isMimeType("text/html")

val Part.isMultipart: Boolean
  get() = isMimeType("multipart/*")

val Part.isMultipartAlternative: Boolean
  get() = isMimeType("multipart/alternative")

val Part.isMultipartRelated: Boolean
  get() = isMimeType("multipart/related")

val Part.childParts: List<Part>
  get() {
    // Reading content can throw, so a failure is logged and treated as no multipart; non-multipart
    // content also gives an empty list.
    val multipart = try {
      content as? Multipart
    } catch (e: Exception) {
      logger()?.error(e.message, e)
      null
    }
    return multipart?.run { (0 until count).map { i -> getBodyPart(i) } }.orEmpty()
  }

val Part.isRfc822Message: Boolean
  get() = isMimeType("message/rfc822")

val Part.nestedMessage: Message
  get() = content as Message

val Part.isImage: Boolean
  get() = contentType.contains("image/")

val Part.inlineImageSources: List<Pair<String, String>>
  get() {
    val content = content as InputStream
    val array = content.readBytes()
    val data = array.encodeBase64()
    val mimeType = contentType!!.let { type ->
      val index = type.indexOf(";")
      // Keeps the type before the first ';', so "image/png; name=a.png" gives "image/png";
      // a type without parameters is kept whole.
      if (index >= 0) type.substring(0, index) else type
    }
    val imageSource = "src=\"data:$mimeType;base64,$data\""
    // Angle brackets around each Content-ID are stripped, so "<img1>" maps to "img1". With no
    // Content-ID header the result is an empty list, even though the bytes were already read.
    val ids = getHeader("Content-ID")
      ?.map { if (it.startsWith("<") && it.endsWith(">")) it.substring(1, it.length - 1) else it }
      ?: return emptyList()
    return ids.map { it to imageSource }
  }

val Part.isAttachment: Boolean
  get() = try {
    "attachment" == disposition
  } catch (e: Exception) {
    // A failure while reading the disposition counts as not an attachment.
    null
  }.orFalse()

val Part.isPdfAttachment: Boolean
  get() {
    if (!isAttachment) return false
    val contentType = contentType
    val index = contentType.indexOf(';')
    // The type before any parameters counts, so "application/pdf; name=a.pdf" is PDF too.
    return "application/pdf" == if (index < 0) contentType else contentType.substring(0, index)
  }

val Part.headerList: List<Header>
  get() {
    val result = mutableListOf<Header>()
    val headers = allHeaders
    while (headers.hasMoreElements()) {
      result += headers.nextElement() as Header
    }
    return result
  }

/**
 * Decodes MIME-encoded names, and a missing or empty name gives an empty result.
 */
val Part.decodedFileName: String
  get() = fileName?.let(MimeUtility::decodeText).let { if (it.isNullOrEmpty()) "" else it }

/**
 * Stream content is read fully and string content is converted with the default charset. Any other
 * content gives a zero-length array.
 */
val Part.contentBytes: ByteArray
  get() = when (val c = content) {
    is InputStream -> c.readBytesAndClose()
    is String -> c.toByteArray()
    else -> ByteArray(0)
  }

/**
 * Only direct child parts are searched, so an attachment inside a nested multipart is missed here,
 * unlike in attachments.
 */
fun Message.findAttachment(attachmentName: String): Part? = childParts.firstOrNull {
  it.isAttachment && attachmentName == it.decodedFileName
}

/**
 * Flattens one level: a multipart child is replaced by its own children, then only
 * attachment-disposition parts are kept.
 */
val Message.attachments: List<Part>
  get() = mutableListOf<Part>().apply {
    for (part in childParts)
      if (part.isMultipart) addAll(part.childParts)
      else add(part)
  }.filter { it.isAttachment }

val Message.isSeen: Boolean get() = isSet(Flags.Flag.SEEN)

fun Message.markAsSeen() = setFlag(Flags.Flag.SEEN, true)

fun Message.markAsDeleted() = setFlag(Flags.Flag.DELETED, true)

/**
 * Returns true if the block completes and false if it throws exactly T. Any other class, including
 * a subclass of T, is rethrown wrapped with both types named.
 */
inline fun <reified T : Exception> throwsExpected(block: () -> Unit): Boolean = try {
  block()
  true
} catch (expected: Exception) {
  if (T::class != expected::class) {
    throw Exception("Exception of type ${T::class} was expected, got ${expected::class}", expected)
  }
  false
}
