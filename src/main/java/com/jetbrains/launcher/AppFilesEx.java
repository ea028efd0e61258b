package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppFilesEx extends AppFiles {
  public AppFilesEx(@NotNull File appHome) {
    super(appHome);
  }

  public @NotNull File getMacDaemonScriptFile() {
    return new File(myAppHome, "bin/mac-daemon.sh");
  }

  /**
   * Where the launcher keeps the files it writes for the system: the daemon and service configs.
   */
  public @NotNull File getAppInternalConfFolder() {
    return getConfFolder();
  }
}
