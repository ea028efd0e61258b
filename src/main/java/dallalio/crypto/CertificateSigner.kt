package dallalio.crypto

/**
 * Signs with a private key and presents its certificate chain: app.signing's chain signer.
 */
typealias CertificateSigner = app.signing.ByteArrayChainSigner
