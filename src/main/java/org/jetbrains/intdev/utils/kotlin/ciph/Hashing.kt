/*
 * Hashes bytes with a MessageDigest looked up by algorithm name from a per-thread map, and prints
 * SHA digests of strings as uppercase hex.
 */
package org.jetbrains.intdev.utils.kotlin.ciph

import jakarta.xml.bind.DatatypeConverter

import java.security.MessageDigest

object Hashing {
  private val localMd: ThreadLocal<MutableMap<String, MessageDigest>> = object : ThreadLocal<MutableMap<String, MessageDigest>>() {
    override fun initialValue(): MutableMap<String, MessageDigest> {
      return hashMapOf<String, MessageDigest>().withDefault { algo -> MessageDigest.getInstance(algo) }
    }
  }

  /**
   * An unsupported name makes getInstance throw NoSuchAlgorithmException.
   */
  fun messageDigest(algo: String): MessageDigest = localMd.get().getValue(algo)

  fun digest(payload: ByteArray, algo: String): ByteArray {
    val md = messageDigest(algo)
    return try {
      md.digest(payload)
    } finally {
      md.reset()
    }
  }

  /**
   * UTF-8 bytes in; the 20-byte digest prints as 40 hex characters.
   */
  fun sha1(value: String): String =
    digest(value.toByteArray(), "SHA-1").let { DatatypeConverter.printHexBinary(it) }

  /**
   * The 32-byte digest prints as 64 characters.
   */
  fun sha256(value: String): String =
    digest(value.toByteArray(), "SHA-256").let { DatatypeConverter.printHexBinary(it) }
}
