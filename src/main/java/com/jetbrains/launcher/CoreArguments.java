package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/**
 * What the launcher knows before the command line is parsed: the application's fixed files and
 * whether the application runs on a JVM (which enables the -J options).
 */
public class CoreArguments {
  private final @NotNull AppFilesEx myAppFixedFiles;
  private final boolean myIsJavaApplication;

  public CoreArguments(@NotNull AppFilesEx appFixedFiles, boolean isJavaApplication) {
    myAppFixedFiles = appFixedFiles;
    myIsJavaApplication = isJavaApplication;
  }

  public @NotNull AppFilesEx getAppFixedFiles() {
    return myAppFixedFiles;
  }

  public boolean isJavaApplication() {
    return myIsJavaApplication;
  }
}
