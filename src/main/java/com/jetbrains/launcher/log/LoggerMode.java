package com.jetbrains.launcher.log;

public enum LoggerMode {
  /** Messages of the chosen log level and above go to the console. */
  CONSOLE,
  /** Only errors go to the console. */
  CONSOLE_ERROR_ONLY
}
