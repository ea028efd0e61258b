/*
 * Restarts the application's Windows service by reusing the stop and start subcommands rather than
 * launching a process of its own. doRun hands a new WinServiceStop and a new WinServiceStart to
 * BaseRestartCommand.doRestart, along with a progress message and this class's logger.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WinServiceRestart extends BaseWinServiceSubCommand {

  @NotNull
  private static final String NAME = "restart";

  @NotNull
  private final Logger LOG = LogManager.getLogger(WinServiceRestart.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Nullable
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return null;
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // For an app named "X" the message reads "Restarting X service...".
    final String message = "Restarting " + context.getAppConfig().getAppName().getName() + " service...";
    return BaseRestartCommand.doRestart(context, message, new WinServiceStop(), new WinServiceStart(), LOG, " service");
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    // Restart defines no illegal-state exit code value, and any call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "restarts " + context.getAppConfig().getAppName().getName() + " service");
  }
}
