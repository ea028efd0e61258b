package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The files of an installed application, all under its home folder.
 */
public class AppFiles {
  protected final @NotNull File myAppHome;

  public AppFiles(@NotNull File appHome) {
    myAppHome = appHome.getAbsoluteFile();
  }

  public @NotNull File getAppHome() {
    return myAppHome;
  }

  public @NotNull File getLauncherLogsFolder() {
    return new File(myAppHome, "logs");
  }

  public @NotNull File getConfFolder() {
    return new File(myAppHome, "conf");
  }

  /**
   * The Windows service wrapper; the "launcher.jetservice" system property points at another one.
   */
  public @NotNull File getJetServiceExecutable() {
    String path = System.getProperty("launcher.jetservice");
    return path != null ? new File(path).getAbsoluteFile() : new File(myAppHome, "bin/JetService.exe");
  }

  public @NotNull AppFiles getBaseFiles() {
    return this;
  }

  /**
   * A path to the file relative to the base folder when the file lies inside the application home,
   * so the installation can be moved; otherwise the absolute path.
   */
  public @NotNull String getMovingSafePath(@NotNull File baseDir, @NotNull File file) {
    if (!file.getAbsoluteFile().toPath().startsWith(myAppHome.toPath())) return file.getAbsolutePath();
    String path = baseDir.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
    return path.isEmpty() ? "." : path;
  }
}
