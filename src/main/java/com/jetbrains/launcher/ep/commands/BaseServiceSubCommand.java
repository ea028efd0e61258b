/*
 * Subclasses supply the system-specific parts: names, the existence check, the config template and
 * the program line. doRun strings these together. A command either requires an installed service,
 * checked under the current name, or writes the config file before its program runs. A non-null
 * result from any step ends the run early. The program runs in the application home, and its exit
 * code maps to OK for 0, to ILLEGAL_STATE for the subclass's chosen value and to ERROR for any
 * other value.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppConfigFiles;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sub-command of "daemon" or "service". Commands that need the service installed check that it
 * is; install refuses an existing service unless "--force" is given, in which case the old one is
 * uninstalled first. Install and prepare-config write the service config from its template; then
 * the system program that the command builds is run.
 */
public abstract class BaseServiceSubCommand extends BaseProcessBasedCommand {
  /**
   * Per instance, but named after this base class, so every sub-command logs under the same logger
   * name.
   */
  private final @NotNull Logger LOG = LogManager.getLogger(BaseServiceSubCommand.class);

  protected abstract @NotNull String getServiceCommandName();

  protected abstract @NotNull String getServiceTypeName();

  protected abstract @NotNull String getServiceNameName();

  protected abstract @NotNull BaseServiceSubCommand createServiceUninstallCommand();

  protected abstract int getIllegalStateExitCodeValue();

  protected abstract @Nullable String doGetOldServiceName(@NotNull String configText);

  protected abstract @NotNull String getCurrentServiceName(@NotNull LauncherContext context);

  protected abstract boolean serviceExists(@NotNull LauncherContext context, @NotNull String serviceName, boolean expectMoreTimePassedOnFailure);

  protected abstract @NotNull String getServiceConfigDistFileName();

  public abstract @NotNull File getServiceConfigFile(@NotNull AppConfigFiles appConfigFiles);

  protected abstract @NotNull String prepareConfigText(@NotNull String distText, @NotNull File configFile,
                                                       @NotNull LauncherContext context) throws IOException;

  protected abstract boolean requiresInstalledService();

  @Override
  public @NotNull String getFullName() {
    // Prefixes the parent command, so a parent "daemon" and a name "install" give "daemon
    // install".
    return getServiceCommandName() + " " + getName();
  }

  protected boolean serviceLoaded(@NotNull LauncherContext context, boolean expectMoreTimePassedOnFailure) {
    return serviceExists(context, getCurrentServiceName(context), expectMoreTimePassedOnFailure);
  }

  private @NotNull String getCapitalizedServiceName(@NotNull LauncherContext context) {
    return context.getAppConfig().getAppName().getCapitalizedName() + " " + getServiceTypeName();
  }

  @Override
  protected @NotNull LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    if (requiresInstalledService()) {
      if (!serviceExists(context, getCurrentServiceName(context), false)) {
        LOG.error(getCapitalizedServiceName(context) + " is not installed");
        return LauncherExitCode.ILLEGAL_STATE;
      }
    }
    else {
      // Commands that are also Configure.ServiceConfig skip the check for an existing service and
      // only rewrite the config; the others, such as install, first refuse or remove an installed
      // service.
      if (!(this instanceof Configure.ServiceConfig)) {
        LauncherExitCode result = uninstallExisting(context);
        if (result != null) return result;
      }
      LauncherExitCode result = configureService(context);
      // The after-config hook runs only when the config was written; a non-null result from either
      // step is returned and the program is not run.
      if (result == null) result = afterServiceConfigured(context);
      if (result != null) return result;
    }

    List<String> cmdLine = buildProcessCmdLine(context);
    // A null command line means the config work was the whole job, which counts as success.
    if (cmdLine == null) return LauncherExitCode.OK;
    // If the subclass returns 3 here, program exit 3 gives ILLEGAL_STATE, 0 gives OK and 1 gives
    // ERROR.
    int illegalStateExitCode = getIllegalStateExitCodeValue();
    return runProcess(context.getAppFiles().getAppHome(), cmdLine, false, LOG, exitCode ->
      exitCode == 0 ? LauncherExitCode.OK : exitCode == illegalStateExitCode ? LauncherExitCode.ILLEGAL_STATE : LauncherExitCode.ERROR);
  }

  /**
   * An installed service, found under the name its existing config gives, is refused without
   * "--force" and uninstalled with it. The result is null when install may go on.
   */
  private @Nullable LauncherExitCode uninstallExisting(@NotNull LauncherContextEx context) throws InitException {
    // The name saved in the existing config file wins over the current settings, so a service
    // installed under an earlier name is still found.
    String serviceName = getOldServiceName(context);
    if (serviceName == null) serviceName = getCurrentServiceName(context);
    if (!serviceExists(context, serviceName, false)) return null;
    if (!context.getArguments().containsForceOption()) {
      LOG.error(getCapitalizedServiceName(context) + " with " + getServiceNameName() + " \"" + serviceName + "\" is already installed");
      LOG.error("Use \"--force\" option to uninstall it first");
      return LauncherExitCode.ILLEGAL_STATE;
    }
    // The uninstall sub-command's doRun is called directly in the same context, without
    // reinitializing the logs; any result other than OK stops the install and is returned.
    LauncherExitCode result = createServiceUninstallCommand().doRun(context);
    return result == LauncherExitCode.OK ? null : result;
  }

  private @Nullable String getOldServiceName(@NotNull LauncherContext context) {
    File configFile = getServiceConfigFile(context.getAppConfigFiles());
    try {
      // The file is read as UTF-8. A missing file or a read error gives null, and the caller then
      // uses the current name.
      return configFile.isFile() ? doGetOldServiceName(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)) : null;
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Writes the service config from its template. The result is null on success.
   */
  public @Nullable LauncherExitCode configureService(@NotNull LauncherContextEx context) throws InitException {
    File configFile = getServiceConfigFile(context.getAppConfigFiles());
    try {
      // The template comes from a resource named by the subclass and is filled in by
      // prepareConfigText. A failure to read the template or to write the file lands in the catch
      // below and gives ERROR.
      FileUtil.writeText(configFile, prepareConfigText(FileUtil.readResource(getServiceConfigDistFileName()), configFile, context));
      LOG.debug(getCapitalizedServiceName(context) + " config was written to " + configFile);
      return null;
    }
    catch (IOException e) {
      LOG.error("Failed to write " + configFile + ": " + e.getMessage());
      return LauncherExitCode.ERROR;
    }
  }

  /**
   * Null lets doRun go on to the program; a subclass may return a result to stop there.
   */
  protected @Nullable LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx context) throws InitException {
    return null;
  }

  /**
   * Install goes on to run its program.
   */
  protected @Nullable LauncherExitCode afterServiceConfiguredForInstall(@NotNull LauncherContextEx context) {
    return null;
  }

  /**
   * Prepare-config ends here: the config's path is printed for the caller.
   */
  protected @Nullable LauncherExitCode afterServiceConfiguredForPrepareConfig(@NotNull LauncherContextEx context) {
    // Printed on standard output while the logs go to standard error, so a caller can capture just
    // the path.
    System.out.println(getServiceConfigFile(context.getAppConfigFiles()).getAbsolutePath());
    return LauncherExitCode.OK;
  }
}
