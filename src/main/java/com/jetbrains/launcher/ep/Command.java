package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;

import org.jetbrains.annotations.NotNull;

/**
 * A launcher command, named by the first launcher argument.
 */
public interface Command {
  @NotNull
  String getName();

  boolean isAvailable(@NotNull Arguments args);

  @NotNull
  String getOrderId();

  @NotNull
  CommandType getType(@NotNull Arguments args);

  @NotNull
  LauncherExitCode reinitLogsAndDoRun(@NotNull LauncherContextEx context) throws InitException;

  void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context);

  void printStandaloneUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context);

  /**
   * Dev commands are listed in the usage only with the "--dev" option.
   */
  enum CommandType {
    COMMAND, DEV_COMMAND
  }

  interface UsagePrinter {
    void print(@NotNull String command, @NotNull String description);
  }
}
