// Stand-in for the string-hiding obfuscator's runtime (not available): a key source. It holds
// no key material: derive and mix hand back the value they are given.
package com.a.d.c.strings;

public final class HashedKey {
  public static HashedKey create(long a, long b, Object context) {
    return new HashedKey();
  }

  public static HashedKey get(long a, long b, Object context) {
    return new HashedKey();
  }

  public long derive(long value) {
    return value;
  }

  public long mix(long value) {
    return value;
  }
}
