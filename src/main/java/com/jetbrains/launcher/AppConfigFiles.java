/*
 * Names two files the launcher writes for the operating system: the Mac daemon plist and the
 * Windows service settings. Both are placed in the internal config folder that AppFilesEx gives.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppConfigFiles {
  protected final @NotNull AppFilesEx myAppFiles;

  public AppConfigFiles(@NotNull AppFilesEx appFiles) {
    myAppFiles = appFiles;
  }

  public @NotNull File getMacDaemonConfigFile() {
    return new File(myAppFiles.getAppInternalConfFolder(), "launcher.mac.daemon.plist");
  }

  public @NotNull File getWinServiceConfigFile() {
    return new File(myAppFiles.getAppInternalConfFolder(), "launcher.win.service.settings.xml");
  }
}
