// Stand-in for the string-hiding obfuscator's runtime (not available): a random number in a range.
package com.jetbrains.shaded.security.provider.core.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class BigIntegerRanges {
  /**
   * A random number from min (inclusive) to max (exclusive).
   */
  public static BigInteger randomBetween(BigInteger min, long token, BigInteger max, SecureRandom random) {
    BigInteger range = max.subtract(min);
    BigInteger value;
    do {
      value = new BigInteger(range.bitLength(), random == null ? new SecureRandom() : random);
    }
    while (value.compareTo(range) >= 0);
    return value.add(min);
  }
}
