/*
 * Stops and unloads the macOS daemon. It fails with ILLEGAL_STATE when the daemon is not loaded,
 * otherwise it runs the generic Stop command first and then unloads through the base class with
 * the "unload" script command. Logging is set up again between those two steps.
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

public class MacDaemonStop extends BaseMacDaemonSubCommand {
  @NotNull private static final String NAME = "stop";

  @NotNull private final Logger LOG = LogManager.getLogger(MacDaemonStop.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected String getMacDaemonScriptCommand() {
    return "unload";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    // Stopping needs a loaded daemon; the opposite of the check in MacDaemonStart.
    if (!serviceLoaded(context, true)) {
      LOG.error(context.getAppConfig().getAppName().getCapitalizedName() + " daemon is not loaded");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    // The exit code of the Stop run is ignored; the unload below runs whatever it returns.
    new Stop().reinitLogsAndDoRun(context);

    // Logs are set up again for this command after Stop has reinitialised them for itself.
    initLogs(context);

    LauncherExitCode result = super.runUnderRoot(context);
    if (result == LauncherExitCode.OK) {
      LOG.info(context.getAppConfig().getAppName().getCapitalizedName() + " daemon was unloaded");
    }

    return result;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "stops " + context.getAppConfig().getAppName().getName() + " daemon and unloads it");
  }
}
