// Stand-in for the string-hiding obfuscator's runtime (not available): cipher parameters.
package com.jetbrains.shaded.security.provider.core.crypto;

public interface CipherParameters {
}
