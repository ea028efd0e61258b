/*
 * Small collection helpers: a set built from its arguments and a list lookup that checks bounds.
 */
package com.jetbrains.launcher.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUtil {
  @SafeVarargs
  public static @NotNull <T> Set<T> set(T... items) {
    // Duplicates collapse, so set(1, 1, 2) has two elements.
    return new HashSet<>(Arrays.asList(items));
  }

  public static @Nullable <T> T getOrNull(@NotNull List<T> list, int index) {
    // Any index outside 0..size-1 gives null, e.g. 3 or -1 on a three-element list; a null stored
    // in the list also gives null.
    return index >= 0 && index < list.size() ? list.get(index) : null;
  }
}
