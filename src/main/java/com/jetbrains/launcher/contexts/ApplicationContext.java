/*
 * Lets code reach the application's files without the rest of the launcher context.
 */
package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppFilesEx;

import org.jetbrains.annotations.NotNull;

public interface ApplicationContext {
  @NotNull
  AppFilesEx getAppFiles();
}
