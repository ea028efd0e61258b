/*
 * Removes the installed Windows service using a getJetServiceCmdLine command line with the
 * "delete" action. doRun runs the base class's doRun first. Only when that returns
 * LauncherExitCode.OK does it delete the Windows service config file named by the context's app
 * config files.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.util.FileUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WinServiceUninstall extends BaseWinServiceSubCommand {

  @NotNull
  private static final String NAME = "uninstall";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return getJetServiceCmdLine(context, "delete");
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    final LauncherExitCode result = super.doRun(context);
    // On any other result the config file is kept, so the service and its config stay in step
    // after a failed delete.
    if (result == LauncherExitCode.OK) {
      FileUtil.delete(context.getAppConfigFiles().getWinServiceConfigFile());
    }

    return result;
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 1;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "uninstalls " + context.getAppConfig().getAppName().getName() + " service");
  }
}
