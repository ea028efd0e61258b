/*
 * Builds the context a command runs in from parsed arguments. The config file locations come from
 * the arguments' fixed files, and the launcher settings are read once, in the constructor, so
 * later changes to the settings file are not seen by this object. One instance serves as launcher,
 * application, startup and status context, and hands out the same arguments as both arguments and
 * command line. A failure to read the settings becomes an InitException.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AppConfig;
import com.jetbrains.launcher.contexts.ApplicationContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The context a command runs in: its arguments, the application's files and the launcher settings
 * as they were read when the context was made.
 */
public class LauncherContextEx implements LauncherContext, ApplicationContext, StartupContext, StatusContext {
  private final @NotNull Arguments myArguments;
  private final @NotNull AppConfigFilesEx myAppConfigFiles;
  private final @NotNull AppConfig myAppConfig;

  public LauncherContextEx(@NotNull Arguments arguments) throws InitException {
    myArguments = arguments;
    myAppConfigFiles = new AppConfigFilesEx(arguments.getAppFixedFiles());
    try {
      // Reading the settings needs myAppConfigFiles, which is why that field is assigned on the
      // line before.
      myAppConfig = new AppConfig(myAppConfigFiles.getLauncherConfigFile());
    }
    catch (IOException e) {
      throw new InitException("Failed to read launcher settings", e);
    }
  }

  /**
   * Builds a fresh context instead of copying this one, so the settings file is read again and a
   * read failure throws InitException.
   */
  public @NotNull LauncherContextEx withArguments(@NotNull Arguments arguments) throws InitException {
    return new LauncherContextEx(arguments);
  }

  @Override
  public @NotNull Arguments getArguments() {
    return myArguments;
  }

  @Override
  public @NotNull Arguments getCommandLine() {
    return myArguments;
  }

  @Override
  public @NotNull AppFilesEx getAppFiles() {
    return myArguments.getAppFixedFiles();
  }

  @Override
  public @NotNull AppConfigFilesEx getAppConfigFiles() {
    return myAppConfigFiles;
  }

  @Override
  public @NotNull AppConfig getAppConfig() {
    return myAppConfig;
  }
}
