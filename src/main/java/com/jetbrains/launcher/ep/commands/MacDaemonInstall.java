/*
 * Installs the macOS daemon, optionally first remembering a --user account. configureService
 * accepts only the user option and, when it is given, runs Configure with "--launcher
 * --mac-daemon-user <user>" to store it, then re-initialises logs. It continues into the base
 * configuration with an UpToDateLauncherContext. The script runs with the "install" verb plus the
 * internal conf folder, and success is logged once the root-only run returns OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.ExceptionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacDaemonInstall extends BaseMacDaemonSubCommand {
  private static final @NotNull String NAME = "install";
  private static final @NotNull String USER_OPTION = "user";
  private @NotNull final Logger LOG = LogManager.getLogger(MacDaemonInstall.class);

  @Override
  public @NotNull String getName() {
    return NAME;
  }

  @Override
  protected boolean requiresInstalledService() {
    return false;
  }

  @Override
  @Nullable
  public LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException {
    try {
      Arguments args = context.getArguments();
      // The parsed properties are copied into a mutable map so the user option can be removed and
      // anything left over rejected; "--user=bob --foo=1" leaves foo and yields WRONG_USAGE.
      Map<String, String> options = new HashMap<>(new ConfiguringArgumentsParser(args.getApplicationArguments(),
                                                                                 context.getAppFiles(),false, false).getProperties());
      String user = options.remove(USER_OPTION);
      if (!options.isEmpty()) {
        LOG.error("Only the \"--" + USER_OPTION + "\" option is allowed");
        return LauncherExitCode.WRONG_USAGE;
      }

      // Without --user no Configure run happens and the stored user setting is left as it is.
      if (user != null) {
        Configure configure = new Configure();
        Arguments newArgs = args.withCmdLine(
          new String[]{"--launcher", "--mac-daemon-user", user});
        // Any non-OK result from Configure is returned as is, and installation stops there.
        LauncherExitCode result = configure.reinitLogsAndDoRun(context.withArguments(newArgs));
        if (result != LauncherExitCode.OK) {
          return result;
        }
        // Re-initialises this command's logs after Configure's run re-initialised them for itself.
        initLogs(context);
      }
    } catch (IOException e) {
      // An IOException from parsing or configuring ends the install with ERROR.
      ExceptionUtil.logError(LOG, "Failed to configure JetLauncher", e);
      return LauncherExitCode.ERROR;
    }

    // The base configuration runs whether or not a user was given, using a context wrapped in
    // UpToDateLauncherContext.
    return super.configureService(new UpToDateLauncherContext(context));
  }

  @Override
  protected @NotNull LauncherExitCode runUnderRoot(@NotNull LauncherContextEx context) throws InitException {
    // The install message is logged only when the base flow returns OK; every exit code is passed
    // through unchanged.
    LauncherExitCode exitCode = super.runUnderRoot(context);
    if (exitCode == LauncherExitCode.OK) {
      LOG.info(context.getAppConfig().getAppName().getCapitalizedName() + " daemon was installed");
    }

    return exitCode;
  }

  @Override
  protected @NotNull String getMacDaemonScriptCommand() {
    return NAME;
  }

  @Override
  protected void addCustomMacDaemonScriptArguments(@NotNull List<String> processCmdLine, @NotNull LauncherContext context) {
    // Placed after the logs directory, so with the shell line "/bin/sh script install label logs
    // conf" the script sees it as $4.
    processCmdLine.add(context.getAppFiles().getAppInternalConfFolder().getAbsolutePath());
  }

  @Override
  protected @Nullable LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) throws InitException {
    // Post-configuration is handed to the install-specific step rather than the default.
    return afterServiceConfiguredForInstall(context);
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    String appName = context.getAppConfig().getAppName().getName();
    printer.print(
      getFullName(), "installs " + appName + " daemon, " + getComplexCommandUsageText()
    );
  }

  @Override
  public void printStandaloneUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    String appName = context.getAppConfig().getAppName().getName();
    // Both the "=<user>" and the space-separated forms of the option are listed, each with the
    // same description.
    printer.print(
      getFullName() + " " + "--" + USER_OPTION + "=<user>",
      "remembers the specified user and installs " + appName + " daemon to be run under this account"
    );
    printer.print(
      getFullName() + " " + "--" + USER_OPTION + " <user>",
      "remembers the specified user and installs " + appName + " daemon to be run under this account"
    );
    printer.print(getFullName(),
                  "installs " + appName + " daemon to be run under the previously remembered user or under the \"root\" user by default");
    printSudoInfo();
    // The --force hint is printed only in this command's standalone usage, after the sudo
    // reminder.
    ConsoleLogger.error("Use \"--force\" option to uninstall the daemon first in case it already exists");
    ConsoleLogger.error();
  }
}
