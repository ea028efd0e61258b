/*
 * Launcher context that exposes the parsed Arguments together with the application's configuration
 * files.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

public interface LauncherConfigFilesAwareContext extends LauncherCoreContext {

  @Override
  @NotNull
  Arguments getArguments();

  @NotNull
  AppConfigFilesEx getAppConfigFiles();
}
