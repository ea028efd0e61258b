// Stand-in for the string-hiding obfuscator's runtime (not available): a holder of the
// runtime's state, which holds nothing here.
package com.jetbrains.a.b.a.a.a;

public final class l {
  public static Object b() {
    return null;
  }
}
