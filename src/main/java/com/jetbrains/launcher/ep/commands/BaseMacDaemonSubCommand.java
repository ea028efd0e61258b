/*
 * Adapts the shared service sub-command flow to macOS launchd daemons. It supplies the daemon
 * naming, reads a previously installed label back out of a plist, and fills placeholders in the
 * distributed plist template. It also builds the /bin/sh command line that runs the daemon script
 * with a verb, the label and the logs directory. Running is gated on root: doRun answers non-root
 * callers with WRONG_USAGE, and configureService returns null for them. Whether the daemon is
 * loaded is decided by scanning "launchctl list" output for the label as a separate token, while
 * subclasses supply the script verb and may append extra arguments.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseMacDaemonSubCommand extends BaseServiceSubCommand {
  @NotNull private final Logger LOG = LogManager.getLogger(BaseMacDaemonSubCommand.class);

  @Override
  protected @NotNull String getServiceCommandName() {
    return MacDaemon.NAME;
  }

  @Override
  protected @NotNull String getServiceTypeName() {
    return "daemon";
  }

  @Override
  protected @NotNull String getServiceNameName() {
    return "label";
  }

  @Override
  protected @NotNull BaseServiceSubCommand createServiceUninstallCommand() {
    return new MacDaemonUninstall();
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 1;
  }

  private static final @NotNull String LABEL_PREFIX = "<key>Label</key>";
  private static final @NotNull String LABEL_BEFORE = "<string>";
  private static final @NotNull String LABEL_AFTER = "</string>";

  @Override
  protected @Nullable String doGetOldServiceName(@NotNull String configText) {
    // Pairs the Label key with the string element right after it, so "<key>Label</key>\n  <string>
    // my.label </string>" yields "my.label" after trimming. Null comes back when the key is
    // absent, when no string element follows, or when the string element has no closing tag.
    int labelPos = configText.indexOf(LABEL_PREFIX);
    if (labelPos == -1) {
      return null;
    }

    labelPos += LABEL_PREFIX.length();
    int labelStartPos = configText.indexOf(LABEL_BEFORE, labelPos);
    // Any '<' between the key and the next string element means another element sits in between,
    // so that later value does not belong to Label and null is returned.
    if (labelStartPos == -1 || configText.substring(labelPos, labelStartPos).contains("<")) {
      return null;
    }

    labelStartPos += LABEL_BEFORE.length();
    int labelEndPos = configText.indexOf(LABEL_AFTER, labelStartPos);
    if (labelEndPos == -1) {
      return null;
    }

    return configText.substring(labelStartPos, labelEndPos).trim();
  }

  @Override
  protected @NotNull String getCurrentServiceName(@NotNull LauncherContext context) {
    return context.getAppConfig().getMacDaemonLabel();
  }

  @Override
  protected boolean serviceExists(@NotNull LauncherContext context, @NotNull String serviceName, boolean expectMoreTimePassedOnFailure) {
    List<String> processCmdLine = Arrays.asList(
      "/bin/sh", context.getAppFiles().getMacDaemonScriptFile().getAbsolutePath(), "exists", serviceName
    );

    // Only an OK result from the script's "exists" verb counts as existing; every other converted
    // exit code means absent, and expectMoreTimePassedOnFailure plays no part here.
    LauncherExitCode result = runProcess(context.getAppFiles().getAppHome(), processCmdLine, true, LOG, BaseProcessBasedCommand.ExitCodeConverter.DEFAULT);
    return result == LauncherExitCode.OK;
  }

  @Override
  protected boolean serviceLoaded(@NotNull LauncherContext context, boolean expectMoreTimePassedOnFailure) {
    try {
      ProcessUtil.ExecutionResult result = ProcessUtil.runCommand(null, new String[]{"launchctl", "list"});
      // A non-zero launchctl exit, like any exception below, is inconclusive, so the caller's
      // expectMoreTimePassedOnFailure is returned instead of a definite answer.
      if (result.getExitCode() != 0) {
        LOG.debug("Failed to check if daemon is loaded: launchctl exited with code " + result.getExitCode());
        return expectMoreTimePassedOnFailure;
      }

      String daemonLabel = context.getAppConfig().getMacDaemonLabel();
      // One matching line is enough; empty output gives false.
      for (String line : result.getStdout()) {
        if (isDaemonLine(line, daemonLabel)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      ExceptionUtil.logDebug(LOG, "Failed to check if daemon is loaded", e);
      return expectMoreTimePassedOnFailure;
    }
  }

  // The label must be separated from the rest of the line by whitespace (or line boundaries)
  private static boolean isDaemonLine(@NotNull String line, @NotNull String daemonLabel) {
    // Only the first occurrence of the label in the line is examined. With label "a.b", the line
    // "123 0 a.b" gives " a.b", which trims to a match, while "x.a.b.c" gives ".a.b." and fails.
    int pos1 = line.indexOf(daemonLabel);
    if (pos1 == -1) {
      return false;
    }

    int pos2 = pos1 + daemonLabel.length();
    // Take one neighbouring character on each side when there is one; trim removes it only if it
    // is whitespace, so any other neighbour makes the equality fail.
    int start = pos1 == 0 ? 0 : pos1 - 1;
    int end = pos2 == line.length() ? pos2 : pos2 + 1;
    return line.substring(start, end).trim().equals(daemonLabel);
  }

  @Override
  protected @NotNull String getServiceConfigDistFileName() {
    return "launcher.mac.daemon.plist.dist";
  }

  @Override
  public @NotNull File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles) {
    return appConfigFiles.getMacDaemonConfigFile();
  }

  @Override
  protected @NotNull String prepareConfigText(@NotNull String distText, @NotNull File configFile,
                                              @NotNull LauncherContext context) throws IOException {
    AppFilesEx appFiles = context.getAppFiles();
    AppConfig appConfig = context.getAppConfig();
    // Every occurrence of each placeholder is replaced literally. The stop timeout is written with
    // 10 extra seconds, so a configured 30 becomes 40.
    return distText
      .replace("#%$!-MAC-DAEMON-LABEL-!$%#", appConfig.getMacDaemonLabel())
      .replace("#%$!-MAC-DAEMON-USER-!$%#", appConfig.getMacDaemonUser())
      .replace("#%$!-LOGS-DIR-!$%#", getLogsDirPath(appFiles))
      .replace("#%$!-STOP-TIMEOUT-SECONDS-!$%#", String.valueOf(appConfig.getStopTimeoutSeconds() + 10))
      .replace("#%$!-WORK-DIR-!$%#", appFiles.getAppHome().getAbsolutePath());
  }

  private static @NotNull String getLogsDirPath(@NotNull AppFilesEx appFiles) {
    return appFiles.getLauncherLogsFolder().getAbsolutePath();
  }

  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    // Non-root callers get an error and WRONG_USAGE before any of the shared service flow runs.
    if (!SystemInfo.isRootUser) {
      LOG.error("Use \"sudo\" to run this command");
      return LauncherExitCode.WRONG_USAGE;
    }

    return runUnderRoot(context);
  }

  /**
   * Reached only as root; subclasses override this to wrap the base flow, for example to log on
   * success.
   */
  protected @NotNull LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    return super.doRun(context);
  }

  @Override
  @Nullable
  public LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException {
    // Non-root callers get null here rather than an exit code.
    return SystemInfo.isRootUser ? super.configureService(context) : null;
  }

  @Override
  protected @Nullable List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    // Arguments are shell, script path, verb, label and logs dir, in that order. Inside the
    // initializer "this" is the list being built, so subclass extras are appended last.
    return new ArrayList<String>() {{
      add("/bin/sh");
      add(context.getAppFiles().getMacDaemonScriptFile().getAbsolutePath());
      add(getMacDaemonScriptCommand());
      add(context.getAppConfig().getMacDaemonLabel());
      add(getLogsDirPath(context.getAppFiles()));
      addCustomMacDaemonScriptArguments(this, context);
    }};
  }

  /**
   * Verb passed to the daemon script as its first argument.
   */
  protected abstract @NotNull String getMacDaemonScriptCommand();

  /**
   * Adds nothing by default; overrides append after the logs directory.
   */
  protected void addCustomMacDaemonScriptArguments(@NotNull List<String> processCmdLine, @NotNull LauncherContext context) {}

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printUsage(printer, context);
    printSudoInfo();
  }

  protected static void printSudoInfo() {
    ConsoleLogger.error("Use \"sudo\" to run this command");
    ConsoleLogger.error();
  }
}
