// Stand-in for the string-hiding obfuscator's runtime (not available): its RSA key contexts, of
// which there are none.
package com.jetbrains.shaded.security.provider.core.context;

public final class RsaKeyContext {
  public static RsaKeyContext[] getContexts() {
    return null;
  }
}
