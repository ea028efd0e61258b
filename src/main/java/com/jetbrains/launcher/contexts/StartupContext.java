/*
 * Gives a starting service the launcher command line it was run with.
 */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.Arguments;

import org.jetbrains.annotations.NotNull;

public interface StartupContext {
  @NotNull
  Arguments getCommandLine();
}
