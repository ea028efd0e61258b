// Stand-in for the string-hiding obfuscator's runtime (not available): an RSA private key.
package com.jetbrains.shaded.security.provider.core.crypto.params;

import java.math.BigInteger;

public class PrivateKeyParameters extends AsymmetricKeyParameters {
  public PrivateKeyParameters(BigInteger modulus, BigInteger exponent) {
    super(modulus, exponent);
  }
}
