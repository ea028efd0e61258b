// Stand-in for the string-hiding obfuscator's runtime (not available): a holder of the
// runtime's state, which holds nothing here.
package com.jetbrains.a.a.a.a.c;

public final class j {
  public static Object b() {
    return null;
  }
}
