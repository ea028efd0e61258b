package com.jetbrains.launcher.util;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExceptionUtil {
  public static void logDebug(@NotNull Logger log, @NotNull String message, @NotNull Throwable e) {
    log.debug(message + ": " + e.getMessage(), e);
  }

  /**
   * The message and the cause go to the error level, the stack trace only to the debug level.
   */
  public static void logError(@NotNull Logger log, @NotNull String message, @NotNull Throwable e) {
    log.error(message + ": " + e.getMessage());
    log.debug(message, e);
  }
}
