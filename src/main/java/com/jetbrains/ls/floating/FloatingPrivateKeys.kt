package com.jetbrains.ls.floating

import app.signing.AbstractSigner
import java.security.KeyPairGenerator
import org.apache.commons.codec.binary.Hex

/**
 * Signs the server's RPC answers with a key pair the server makes for itself at start; clients,
 * which trust only the account's keys, do not accept it.
 */
object FloatingPrivateKeys : AbstractSigner(
    "SHA1withRSA",
    KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
) {
    override fun encode(bytes: ByteArray): String = Hex.encodeHexString(sign(bytes))
}
