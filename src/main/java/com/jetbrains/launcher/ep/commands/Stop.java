/*
 * Command that sends stop to the running application, then polls until the application no longer
 * answers or the configured stop timeout passes. Finding nothing running at the start and running
 * out of time both fail, with different exit codes.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.run.RunControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Stop extends BaseCommand {
  private final @NotNull Logger LOG = LogManager.getLogger(Stop.class);

  @Override
  public @NotNull String getName() {
    return "stop";
  }

  @Override
  public @NotNull String getOrderId() {
    return "b";
  }

  /**
   * Asks the running application to stop and waits for it up to the stop timeout.
   */
  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) {
    AppConfig.AppName appName = context.getAppConfig().getAppName();
    // Only whether an answer arrives matters here; its text is ignored.
    if (RunControl.send(context.getAppFiles(), "stop") == null) {
      LOG.error(appName.getCapitalizedName() + " is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    // The multiplication is done in long, so a timeout of 30 seconds gives a deadline 30000 ms
    // from now, and large timeouts cannot overflow int.
    long deadline = System.currentTimeMillis() + context.getAppConfig().getStopTimeoutSeconds() * 1000L;
    // Each poll opens a new status connection, so the application counts as stopped once it stops
    // answering.
    while (RunControl.isRunning(context.getAppFiles())) {
      if (System.currentTimeMillis() > deadline) {
        LOG.error(appName.getCapitalizedName() + " did not stop in time");
        return LauncherExitCode.ERROR;
      }
      try {
        // With 200 ms between polls, a 30 second timeout allows about 150 checks.
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
        // An interrupt ends the wait early and reports an error, not success.
        return LauncherExitCode.ERROR;
      }
    }
    LOG.info(appName.getCapitalizedName() + " was stopped");
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "stops " + context.getAppConfig().getAppName().getName());
  }
}
