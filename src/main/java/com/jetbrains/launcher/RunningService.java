/*
 * The application side of a run: Run calls start, answers status queries through getStatus, and
 * ends with shutdown, whose AppExitCode it maps to the launcher's. Each step reports failure
 * through its own exception.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ShutdownException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.exceptions.StatusException;

import org.jetbrains.annotations.NotNull;

public interface RunningService {
  void start(@NotNull StartupContext context) throws StartupException;

  @NotNull
  StatusDescriptor getStatus(@NotNull StatusContext context) throws StatusException;

  @NotNull
  AppExitCode shutdown(@NotNull ShutdownContext context) throws ShutdownException;
}
