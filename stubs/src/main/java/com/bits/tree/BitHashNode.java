// Stand-in for the string-hiding obfuscator's runtime (not available): a key source. It holds
// no key material: mix hands back the value it is given.
package com.bits.tree;

public final class BitHashNode {
  public static BitHashNode join(long a, long b, Object context) {
    return new BitHashNode();
  }

  public long mix(long value) {
    return value;
  }
}
