package app.signing

interface DataEncoder {
    fun encode(bytes: ByteArray): String
}
