/*
 * Loads and starts the macOS daemon. It first refuses with ILLEGAL_STATE when the daemon is
 * already loaded, then runs the same state check the Run command uses, and only then delegates to
 * the base class with the "load" script command. A success message is logged only when the base
 * run returns OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MacDaemonStart extends BaseMacDaemonSubCommand {
  @NotNull private static final String NAME = "start";

  @NotNull private final Logger LOG = LogManager.getLogger(MacDaemonStart.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected String getMacDaemonScriptCommand() {
    // Script verb used by the inherited runUnderRoot; MacDaemonStop pairs with it using "unload".
    return "load";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    // Checked before Run.checkState so that an already-loaded daemon gives a clear error instead
    // of a generic state failure.
    if (serviceLoaded(context, false)) {
      LOG.error(context.getAppConfig().getAppName().getCapitalizedName() + " daemon is already loaded");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    LauncherExitCode checkStateResult = Run.checkState(context, context.getAppConfig().getAppName(), LOG);
    // Any non-null result from checkState aborts the start and is returned as it is.
    if (checkStateResult != null) return checkStateResult;

    LauncherExitCode result = super.runUnderRoot(context);
    if (result == LauncherExitCode.OK) {
      LOG.info(context.getAppConfig().getAppName().getCapitalizedName() + " daemon was loaded");
    }

    return result;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "loads " + context.getAppConfig().getAppName().getName() + " daemon and starts it");
  }
}
