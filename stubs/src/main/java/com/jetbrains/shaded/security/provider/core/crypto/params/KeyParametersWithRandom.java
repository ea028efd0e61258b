// Stand-in for the string-hiding obfuscator's runtime (not available): key parameters with their
// random source.
package com.jetbrains.shaded.security.provider.core.crypto.params;

import com.jetbrains.shaded.security.provider.core.crypto.CipherParameters;

import java.security.SecureRandom;

public class KeyParametersWithRandom implements CipherParameters {
  private final CipherParameters parameters;
  private final SecureRandom random;

  public KeyParametersWithRandom(CipherParameters parameters, SecureRandom random) {
    this.parameters = parameters;
    this.random = random;
  }

  public CipherParameters getParameters() {
    return parameters;
  }

  public SecureRandom getRandom() {
    return random;
  }
}
