/*
 * Restarts the macOS daemon by chaining the stop and start subcommands. The whole sequence comes
 * from BaseRestartCommand.doRestart, which receives fresh MacDaemonStop and MacDaemonStart
 * instances, this class's logger and a " daemon" suffix for its messages. The command requires an
 * installed service and builds no process command line itself.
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

public class MacDaemonRestart extends BaseMacDaemonSubCommand {
  @NotNull private static final String NAME = "restart";

  /**
   * Kept per instance and passed into doRestart, so restart progress is logged under this class.
   */
  @NotNull private final Logger LOG = LogManager.getLogger(MacDaemonRestart.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @Nullable
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return null;
  }

  @Override
  @NotNull
  protected String getMacDaemonScriptCommand() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    String msg = "Restarting " + context.getAppConfig().getAppName().getName() + " daemon...";

    return BaseRestartCommand.doRestart(context, msg, new MacDaemonStop(), new MacDaemonStart(), LOG, " daemon");
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "reloads and restarts " + context.getAppConfig().getAppName().getName() + " daemon");
  }
}
