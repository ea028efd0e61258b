/*
 * Groups the macOS daemon sub-commands under the "daemon" command, which is available only on a
 * Mac. Its usage text is built from the app name, and the sudo reminder is appended to standalone
 * usage.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.SystemInfo;

import org.jetbrains.annotations.NotNull;

public class MacDaemon extends BaseCompositeCommand {
  public static final @NotNull String NAME = "daemon";

  public MacDaemon() {
    // Configure and Status are shared command types given this command's name; the remaining
    // entries are daemon-specific.
    super(new BaseCommand[]{
      new Configure(NAME),
      new MacDaemonInstall(),
      new MacDaemonStart(),
      new Status(NAME),
      new MacDaemonStop(),
      new MacDaemonRestart(),
      new MacDaemonUninstall(),
      new MacDaemonPrepareConfig(),
    });
  }

  @Override
  public @NotNull String getName() {
    return NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Arguments args) {
    return SystemInfo.isMac;
  }

  @Override
  public @NotNull String getOrderId() {
    return "jc";
  }

  @Override
  protected @NotNull String getUsageDescription(@NotNull LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    return "manages " + appName + " daemon, " + getComplexCommandUsageText();
  }

  @Override
  protected void printAdditionalStandaloneUsageInfo() {
    BaseMacDaemonSubCommand.printSudoInfo();
  }
}
