/*
 * Static helper that restarts by running a stop command and then a start command with the same
 * context; each run reinitializes logging for its own command.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class BaseRestartCommand {
  private BaseRestartCommand() {
  }

  /**
   * Stops, then starts. A stop that finds nothing to stop still lets the start run; a stop that
   * fails ends the restart.
   */
  public static @NotNull LauncherExitCode doRestart(@NotNull LauncherContextEx context, @NotNull String message,
                                                     @NotNull BaseCommand stop, @NotNull BaseCommand start,
                                                     @NotNull Logger log, @NotNull String serviceTypeSuffix) throws InitException {
    log.info(message);
    LauncherExitCode stopResult = stop.reinitLogsAndDoRun(context);
    // Only ERROR aborts the restart; ILLEGAL_STATE or WRONG_USAGE from the stop still let the
    // start go ahead.
    if (stopResult == LauncherExitCode.ERROR) return stopResult;
    LauncherExitCode startResult = start.reinitLogsAndDoRun(context);
    // The start's result is returned either way; the message is logged only on OK.
    if (startResult == LauncherExitCode.OK) {
      log.info(context.getAppConfig().getAppName().getCapitalizedName() + serviceTypeSuffix + " was restarted");
    }
    return startResult;
  }
}
