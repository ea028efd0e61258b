// Stand-in for the string-hiding obfuscator's runtime (not available): a key source. It holds
// no key material: derive hands back the value it is given.
package com.app.core.util.keys;

public final class KeySource {
  public static KeySource of(long a, long b, Object context) {
    return new KeySource();
  }

  public long derive(long value) {
    return value;
  }
}
