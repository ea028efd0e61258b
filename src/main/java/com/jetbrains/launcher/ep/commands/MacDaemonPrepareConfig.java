/*
 * Creates the macOS daemon configuration as a developer-only subcommand that can run before any
 * service is installed. It plugs into the service-configuration flow through
 * Configure.ServiceConfig and hands the post-configuration step to the shared
 * afterServiceConfiguredForPrepareConfig helper. Logging goes to the console for errors only, and
 * the logs folder is left alone.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacDaemonPrepareConfig extends BaseMacDaemonSubCommand implements Configure.ServiceConfig {
  @NotNull private static final String NAME = "prepare-config";

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  protected boolean readsFromOrWritesToLogsFolder() {
    return false;
  }

  @Override
  @Nullable
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext context) {
    return null;
  }

  @Override
  @NotNull
  protected String getMacDaemonScriptCommand() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected boolean requiresInstalledService() {
    return false;
  }

  @Override
  @Nullable
  protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) {
    return afterServiceConfiguredForPrepareConfig(context);
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    printer.print(getFullName(), "creates daemon configuration for " + context.getAppConfig().getAppName().getName());
  }
}
