/*
 * Command that asks a running application for its status over the control channel and logs the
 * answer, or logs that nothing is running. The full name puts an optional parent name in front, so
 * the same command can sit under a parent command. The exit code tells the caller whether an
 * answer came back.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.run.RunControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports the status of the running application.
 */
public class Status extends BaseCommand {
  private final @NotNull Logger LOG = LogManager.getLogger(Status.class);
  private final @Nullable String myParentName;

  public Status() {
    this(null);
  }

  public Status(@Nullable String parentName) {
    myParentName = parentName;
  }

  @Override
  public @NotNull String getName() {
    return "status";
  }

  @Override
  public @NotNull String getFullName() {
    // With parent "service" the full name is "service status"; without a parent it is just
    // "status".
    return myParentName == null ? getName() : myParentName + " " + getName();
  }

  @Override
  public @NotNull String getOrderId() {
    return "c";
  }

  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    String name = context.getAppConfig().getAppName().getCapitalizedName();
    // A null answer covers a missing control file, no listener on the port and a connection closed
    // without a reply alike, so each of them is reported as not running.
    String status = RunControl.send(context.getAppFiles(), "status");
    if (status == null) {
      LOG.info(name + " is not running");
      // Not running is reported as a state error rather than a general failure.
      return LauncherExitCode.ILLEGAL_STATE;
    }
    LOG.info(name + " status: " + status);
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "shows the status of " + context.getAppConfig().getAppName().getName());
  }
}
