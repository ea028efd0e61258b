package app.signing

class ByteArrayChainSigner(privateKeyBytes: ByteArray,
                           certBytes: ByteArray,
                           intermediateCertBytes: ByteArray?) : X509ChainSigner("", CryptoParser.parsePrivateKey(privateKeyBytes),
        X509ChainSigner.toCertificateChain(certBytes, intermediateCertBytes))
