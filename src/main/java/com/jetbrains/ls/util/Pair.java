/*
 * Holds two values in public final fields, set once by the constructor.
 */
package com.jetbrains.ls.util;

public class Pair<A, B> {
  public final A fst;
  public final B snd;

  public Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }
}
