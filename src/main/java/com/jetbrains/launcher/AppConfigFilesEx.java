/*
 * Adds the launcher's own settings file to the service config files. It sits in the conf folder of
 * the same AppFilesEx.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AppConfigFilesEx extends AppConfigFiles {
  public AppConfigFilesEx(@NotNull AppFilesEx appFiles) {
    super(appFiles);
  }

  /**
   * The launcher settings that "configure --launcher" saves.
   */
  public @NotNull File getLauncherConfigFile() {
    return new File(myAppFiles.getConfFolder(), "launcher.properties");
  }
}
