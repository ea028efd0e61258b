// Stand-in for the string-hiding obfuscator's runtime (not available): an RSA key: modulus and
// exponent.
package com.jetbrains.shaded.security.provider.core.crypto.params;

import com.jetbrains.shaded.security.provider.core.crypto.CipherParameters;

import java.math.BigInteger;

public class AsymmetricKeyParameters implements CipherParameters {
  private final BigInteger modulus;
  private final BigInteger exponent;

  public AsymmetricKeyParameters(BigInteger modulus, BigInteger exponent) {
    this.modulus = modulus;
    this.exponent = exponent;
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getExponent() {
    return exponent;
  }
}
