/*
 * Runs the application in the current process. After refusing a second copy, it loads the facade
 * class from the settings, creates the services, starts the running service and blocks until a
 * stop is requested, then shuts the service down. A stop request arrives either as a "stop"
 * command through RunControl, which answers any other command with the service status, or from a
 * JVM shutdown hook. Two latches tie these together: one releases the main thread, and the other
 * lets the hook wait until shutdown has finished.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.ApplicationFacadeAdapter2;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.RunningService;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.launcher.run.RunControl;
import com.jetbrains.launcher.util.ExceptionUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the application named in the launcher settings in this process until "stop" or Ctrl-C.
 */
public class Run extends BaseCommand {
  private final @NotNull Logger LOG = LogManager.getLogger(Run.class);

  @Override
  public @NotNull String getName() {
    return Arguments.RUN_ARG;
  }

  @Override
  public @NotNull String getOrderId() {
    return "a";
  }

  /**
   * Refuses to start a second copy of a running application: the result is null when none runs.
   */
  public static @Nullable LauncherExitCode checkState(@NotNull LauncherContext context, @NotNull AppConfig.AppName appName, @NotNull Logger log) {
    if (RunControl.isRunning(context.getAppFiles())) {
      log.error(appName.getCapitalizedName() + " is already running");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    return null;
  }

  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    AppConfig.AppName appName = context.getAppConfig().getAppName();
    LauncherExitCode state = checkState(context, appName, LOG);
    if (state != null) return state;

    ApplicationFacadeAdapter2 facade = createFacade(context);
    facade.createConfiguringService(context);
    RunningService service = facade.createRunningService(context);

    CountDownLatch stopRequested = new CountDownLatch(1);
    CountDownLatch stopped = new CountDownLatch(1);
    // RunControl stays open for the whole run and is closed by try-with-resources, even when the
    // start fails.
    try (RunControl ignored = new RunControl(context.getAppFiles(), command -> {
      if ("stop".equals(command)) {
        stopRequested.countDown();
        // Answers at once; the shutdown itself happens on the main thread after it is released
        // from the latch.
        return "STOPPING";
      }
      try {
        StatusDescriptor status = service.getStatus(context);
        // A status of RUNNING with the message "ok" answers "RUNNING ok"; a null message gives
        // just "RUNNING".
        return status.getStatus() + (status.getMessage() != null ? " " + status.getMessage() : "");
      }
      catch (Exception e) {
        return "UNKNOWN " + e.getMessage();
      }
    })) {
      // On Ctrl-C or another JVM exit, the hook releases the main thread and then waits up to
      // stop-timeout-seconds (60 by default) for shutdown to finish, because the JVM halts once
      // its hooks return.
      Thread hook = new Thread(() -> {
        stopRequested.countDown();
        try {
          stopped.await(context.getAppConfig().getStopTimeoutSeconds(), TimeUnit.SECONDS);
        }
        catch (InterruptedException ignore) {
        }
      });
      Runtime.getRuntime().addShutdownHook(hook);
      try {
        service.start(context);
        LOG.info(appName.getCapitalizedName() + " is running");
        stopRequested.await();
        LOG.info("Stopping " + appName.getName() + "...");
        // The suggested exit code is always OK here; any result from shutdown other than OK maps
        // to ERROR.
        AppExitCode exitCode = service.shutdown(() -> AppExitCode.OK);
        return exitCode == AppExitCode.OK ? LauncherExitCode.OK : LauncherExitCode.ERROR;
      }
      catch (StartupException e) {
        ExceptionUtil.logError(LOG, "Failed to start " + appName.getName(), e);
        return LauncherExitCode.ERROR;
      }
      finally {
        // Counting down in finally releases a waiting hook on every exit path, so the hook does
        // not wait out the full timeout.
        stopped.countDown();
        try {
          // The hook is no longer needed once the run is over.
          Runtime.getRuntime().removeShutdownHook(hook);
        }
        catch (IllegalStateException ignore) {
          // the JVM is already shutting down
        }
      }
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to run " + appName.getName(), e);
      return LauncherExitCode.ERROR;
    }
  }

  static @NotNull ApplicationFacadeAdapter2 createFacade(@NotNull LauncherContext context) throws InitException {
    String className = context.getAppConfig().getFacadeClassName();
    try {
      // The named class needs an accessible no-argument constructor and must implement
      // ApplicationFacadeAdapter2; if either is missing, the failure is wrapped in InitException.
      return (ApplicationFacadeAdapter2)Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | ClassCastException e) {
      throw new InitException("Failed to load the application " + className, e);
    }
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "runs " + context.getAppConfig().getAppName().getName() + " in this console until it is stopped");
  }
}
