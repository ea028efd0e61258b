// Stand-in for the string-hiding obfuscator's runtime (not available): a key source. It holds
// no key material: derive hands back the value it is given.
package com.app.security.keys.seed;

public final class SeedFactory {
  public static SeedFactory create(long a, long b, Object context) {
    return new SeedFactory();
  }

  public long derive(long value) {
    return value;
  }
}
