/*
 * Gives code that needs only the core arguments access to them.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public interface LauncherCoreContext {
  @NotNull
  CoreArguments getArguments();
}
