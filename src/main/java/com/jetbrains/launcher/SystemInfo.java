package com.jetbrains.launcher;

import java.util.Locale;

public class SystemInfo {
  /**
   * The "launcher.os.name" system property stands for the OS name when set, so the daemon and
   * service commands can be tried on another system without misleading the JVM.
   */
  private static final String OS_NAME = System.getProperty("launcher.os.name", System.getProperty("os.name", ""));

  public static final boolean isMac = OS_NAME.toLowerCase(Locale.ROOT).startsWith("mac");
  public static final boolean isWindows = OS_NAME.startsWith("Windows");
  public static final boolean isWindowsXP = OS_NAME.equals("Windows XP");
  public static final boolean isRootUser = "root".equals(System.getProperty("user.name"));
}
