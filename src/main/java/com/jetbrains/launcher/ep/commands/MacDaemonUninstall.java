/*
 * Uninstalls the macOS daemon by running the base class with the "uninstall" script command. Only
 * when that returns OK does it delete the daemon configuration file and log success. Any other
 * result is returned as it is and the file is kept.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.util.FileUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MacDaemonUninstall extends BaseMacDaemonSubCommand {
  @NotNull private static final String NAME = "uninstall";

  @NotNull private final Logger LOG = LogManager.getLogger(MacDaemonUninstall.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected String getMacDaemonScriptCommand() {
    return "uninstall";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    LauncherExitCode result = super.runUnderRoot(context);

    // Deletion waits for an OK result, so a failed uninstall keeps the configuration file and the
    // uninstall can be tried again.
    if (result == LauncherExitCode.OK) {
      FileUtil.delete(context.getAppConfigFiles().getMacDaemonConfigFile());
      LOG.info(context.getAppConfig().getAppName().getCapitalizedName() + " daemon was uninstalled");
    }

    return result;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "uninstalls " + context.getAppConfig().getAppName().getName() + " daemon");
  }
}
