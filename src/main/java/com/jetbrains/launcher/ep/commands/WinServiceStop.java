/*
 * Stops the installed Windows service by supplying a getNetExeCmdLine command line with the "stop"
 * action. It relies on the base class's doRun, which this class does not override, and
 * WinServiceRestart uses it as its stop step.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.ep.Command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WinServiceStop extends BaseWinServiceSubCommand {

  @NotNull
  private static final String NAME = "stop";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return getNetExeCmdLine(context, "stop");
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    // Illegal-state exit code value, the same as the start command's.
    return 2;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "stops " + context.getAppConfig().getAppName().getName() + " service");
  }
}
