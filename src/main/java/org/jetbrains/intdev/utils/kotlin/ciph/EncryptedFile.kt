package org.jetbrains.intdev.utils.kotlin.ciph

object EncryptedFile {
  private val payloadBlock: ByteArray = ">>> payload".toByteArray()
  private val nl: ByteArray = "\n".toByteArray()

  fun encrypt(iv: ByteArray, key: ByteArray, data: Data): ByteArray {
    // Layout: metadata, newline, marker, newline, ciphertext. Metadata holding the marker would
    // make decrypt split too early.
    return data.metaData + nl + payloadBlock + nl + CipherUtils.encrypt(iv, key, data.payload)
  }

  fun decrypt(iv: ByteArray, key: ByteArray, encryptedData: ByteArray): Data {
    var i = 0
    var metadataBytes = byteArrayOf()
    // collect bytes until the payload marker has been read
    while (i < encryptedData.size && metadataBytes
        .takeLast(payloadBlock.size)
        .toByteArray()
        .contentEquals(payloadBlock).not()
    ) {
      metadataBytes += encryptedData[i]
      i++
    }
    // The marker and the newline written before it are dropped from the metadata.
    val metadata = metadataBytes.dropLast(payloadBlock.size + nl.size).toByteArray()
    // skip the newline that follows the marker
    val payload = CipherUtils.decrypt(iv, key, encryptedData.toList().drop(i + 1).toByteArray())
    return Data(metadata, payload)
  }


  class Data(
    val metaData: ByteArray,
    val payload: ByteArray
  )
}
