/*
 * Gives commands the application's files and launcher settings on top of a config-files-aware
 * context.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.configs.AppConfig;

import org.jetbrains.annotations.NotNull;

public interface LauncherContext extends LauncherConfigFilesAwareContext {
  @NotNull
  AppFilesEx getAppFiles();

  @NotNull
  AppConfig getAppConfig();
}
