/*
 * AES/CBC/PKCS5Padding encryption and decryption, building a new key spec, IV spec and Cipher on
 * every call.
 */
package org.jetbrains.intdev.utils.kotlin.ciph

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherUtils {
  /**
   * The key must be 16, 24 or 32 bytes and the IV 16 bytes, else init throws.
   */
  fun decrypt(ivParameter: ByteArray, key: ByteArray, text: ByteArray): ByteArray {
    val aesKey = SecretKeySpec(key, "AES")
    val ivParam = IvParameterSpec(ivParameter)
    val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParam)
    return cipher.doFinal(text)
  }

  fun encrypt(ivParameter: ByteArray, key: ByteArray, text: ByteArray): ByteArray {
    val aesKey = SecretKeySpec(key, "AES")
    val ivParam = IvParameterSpec(ivParameter)
    val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParam)
    // Padding rounds the output up to a whole 16-byte block: 20 bytes give 32, and 16 give 32.
    return cipher.doFinal(text)
  }
}
