package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;

/**
 * Lines for the user that bypass the log configuration: usage and hints go to stderr.
 */
public class ConsoleLogger {
  public static void error(@NotNull String message) {
    System.err.println(message);
  }

  public static void error() {
    System.err.println();
  }
}
