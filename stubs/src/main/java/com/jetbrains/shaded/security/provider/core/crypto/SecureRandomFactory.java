// Stand-in for the string-hiding obfuscator's runtime (not available): its random source.
package com.jetbrains.shaded.security.provider.core.crypto;

import java.security.SecureRandom;

public final class SecureRandomFactory {
  public static SecureRandom create() {
    return new SecureRandom();
  }
}
