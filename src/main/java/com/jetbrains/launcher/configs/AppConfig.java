/*
 * Holds the launcher settings in one Properties table. The constructor first fills in built-in
 * defaults and then loads the settings file over them, so a key in the file replaces its default
 * and a key missing from the file keeps it. When no regular file exists at the path, only the
 * defaults apply. Getters read single keys, and AppName wraps the application name for display.
 */
package com.jetbrains.launcher.configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The launcher settings: built-in defaults, overridden by the saved launcher settings file.
 */
public class AppConfig {
  public static final @NotNull String FACADE = "facade";
  public static final @NotNull String MAC_DAEMON_USER = "mac-daemon-user";

  private final @NotNull Properties myProperties = new Properties();

  public AppConfig(@NotNull File launcherConfigFile) throws IOException {
    myProperties.setProperty(FACADE, "com.jetbrains.ls.floating.service.LsFloatingJetLauncherServiceImpl");
    myProperties.setProperty("app-name", "license server");
    myProperties.setProperty("app-description", "Floating license server");
    myProperties.setProperty("mac-daemon-label", "com.jetbrains.ls.floating");
    myProperties.setProperty(MAC_DAEMON_USER, "root");
    myProperties.setProperty("win-service-name", "FloatingLicenseServer");
    myProperties.setProperty("stop-timeout-seconds", "60");
    // isFile is false both for a missing path and for a directory, so neither stops construction;
    // a read error still throws IOException.
    if (launcherConfigFile.isFile()) {
      try (InputStream in = new FileInputStream(launcherConfigFile)) {
        myProperties.load(in);
      }
    }
  }

  public @NotNull String getFacadeClassName() {
    return myProperties.getProperty(FACADE);
  }

  public @NotNull AppName getAppName() {
    return new AppName(myProperties.getProperty("app-name"));
  }

  public @NotNull String getAppDescription() {
    return myProperties.getProperty("app-description");
  }

  public @NotNull String getMacDaemonLabel() {
    return myProperties.getProperty("mac-daemon-label");
  }

  public @NotNull String getMacDaemonUser() {
    return myProperties.getProperty(MAC_DAEMON_USER);
  }

  public @NotNull String getWinServiceName() {
    return myProperties.getProperty("win-service-name");
  }

  /**
   * Parsed on each call. The default gives 60, while a non-numeric value in the file makes this
   * throw NumberFormatException.
   */
  public int getStopTimeoutSeconds() {
    return Integer.parseInt(myProperties.getProperty("stop-timeout-seconds"));
  }

  public static class AppName {
    private final @NotNull String myName;

    public AppName(@NotNull String name) {
      myName = name;
    }

    public @NotNull String getName() {
      return myName;
    }

    /**
     * Upper-cases only the first character, so "license server" gives "License server"; an empty
     * name is returned as is.
     */
    public @NotNull String getCapitalizedName() {
      return myName.isEmpty() ? myName : Character.toUpperCase(myName.charAt(0)) + myName.substring(1);
    }
  }
}
