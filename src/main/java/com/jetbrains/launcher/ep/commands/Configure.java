/*
 * Parses the settings from the application arguments and saves them, either straight into the
 * launcher settings file or through a configuring service that the application facade creates.
 * When the command runs under the daemon or service command and that config file exists, the file
 * is then written again from a fresh context. Parse errors give WRONG_USAGE and save failures give
 * ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ConfiguringArgumentsParser;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saves settings given as "--name=value": with "--launcher" into the launcher settings, otherwise
 * through the application's configuring service. Under "daemon" or "service" an existing daemon or
 * service config is written again with the new settings.
 */
public class Configure extends BaseCommand {
  private final @NotNull Logger LOG = LogManager.getLogger(Configure.class);
  /**
   * Name of the enclosing command, or null for the top-level configure; it sets the full name and
   * decides which service config is refreshed.
   */
  private final @Nullable String myParentName;

  /**
   * A command that writes the config the system reads to run the application as a daemon or service.
   */
  public interface ServiceConfig {
    @NotNull
    File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles);

    @Nullable
    LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException;
  }

  public Configure() {
    this(null);
  }

  public Configure(@Nullable String parentName) {
    myParentName = parentName;
  }

  @Override
  public @NotNull String getName() {
    return Arguments.CONFIGURE_ARG;
  }

  @Override
  public @NotNull String getFullName() {
    return myParentName == null ? getName() : myParentName + " " + getName();
  }

  @Override
  public @NotNull String getOrderId() {
    // Returns a fixed order key instead of the name-based default; Run uses "a".
    return "d";
  }

  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    Arguments args = context.getArguments();
    Map<String, String> properties;
    try {
      // Any IOException from parsing is reported as wrong usage, which gives exit code 2.
      properties = new ConfiguringArgumentsParser(args.getApplicationArguments(), context.getAppFiles(), false, false).getProperties();
    }
    catch (IOException e) {
      LOG.error(e.getMessage());
      return LauncherExitCode.WRONG_USAGE;
    }
    try {
      // The current context's settings were read when the context was made and do not include a
      // change written here.
      if (args.containsLauncherOption()) {
        FileUtil.updateProperties(context.getAppConfigFiles().getLauncherConfigFile(), properties);
      }
      else {
        // Otherwise the facade class named in the launcher settings is loaded, and its configuring
        // service saves the properties.
        Run.createFacade(context).createConfiguringService(context).configure(properties);
      }
    }
    catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to save settings", e);
      return LauncherExitCode.ERROR;
    }
    LOG.info("Settings were saved");

    ServiceConfig serviceConfig = findServiceConfig();
    // The service config is rewritten only if it already exists, so configure never creates one; a
    // non-null result replaces OK.
    if (serviceConfig != null && serviceConfig.getServiceConfigFile(context.getAppConfigFiles()).isFile()) {
      LauncherExitCode result = serviceConfig.configureService(new UpToDateLauncherContext(context));
      if (result != null) return result;
    }
    return LauncherExitCode.OK;
  }

  private @Nullable ServiceConfig findServiceConfig() {
    // Only the daemon and service parents have a config to refresh; any other parent, or none,
    // gives null.
    if (MacDaemon.NAME.equals(myParentName)) return new MacDaemonPrepareConfig();
    if (WinService.NAME.equals(myParentName)) return new WinServicePrepareConfig();
    return null;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext context) {
    String appName = context.getAppConfig().getAppName().getName();
    printer.print(getFullName() + " --<name>=<value> ...", "saves settings of " + appName);
    printer.print(getFullName() + " --launcher --<name>=<value> ...", "saves launcher settings of " + appName);
  }
}
