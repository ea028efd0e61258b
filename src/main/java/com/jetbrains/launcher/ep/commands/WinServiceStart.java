/*
 * Starts the installed Windows service for the application. doRun first asks Run.checkState about
 * the app's current state. Only when that check returns null does it fall through to the base
 * doRun, which works with the command line built by getNetExeCmdLine with the "start" action.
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

public class WinServiceStart extends BaseWinServiceSubCommand {

  @NotNull
  private static final String NAME = "start";

  @NotNull
  private final Logger LOG = LogManager.getLogger(WinServiceStart.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return getNetExeCmdLine(context, "start");
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // A non-null result from the state check is returned as it is, so the service start is
    // skipped.
    final LauncherExitCode chkRunStatusResult = Run.checkState(context, context.getAppConfig().getAppName(), LOG);
    return chkRunStatusResult != null ? chkRunStatusResult : super.doRun(context);
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    // Exit code value 2 is used for the illegal-state case.
    return 2;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "starts " + context.getAppConfig().getAppName().getName() + " service");
  }
}
