/*
 * Supplies a service with the exit code suggested for its shutdown.
 */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppExitCode;

import org.jetbrains.annotations.NotNull;

public interface ShutdownContext {
  @NotNull
  AppExitCode getSuggestedExitCode();
}
