// Stand-in for the string-hiding obfuscator's runtime (not available): its table of hidden
// method references, which is not available, so no reference resolves.
package com.runtime.support.protection.strings;

import java.lang.reflect.Method;

public final class MethodResolver {
  public static Method resolve(long id, long token) {
    throw new UnsupportedOperationException("Hidden method reference " + id + " cannot be resolved");
  }

  public static Object[] args(Object... args) {
    return args;
  }

  public static Object[] longArgs(long... args) {
    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) result[i] = args[i];
    return result;
  }
}
