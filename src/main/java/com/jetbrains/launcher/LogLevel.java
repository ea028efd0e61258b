/*
 * Log levels a user can pick; each name is also a log4j Level name.
 */
package com.jetbrains.launcher;

public enum LogLevel {
  DEBUG, INFO, WARN
}
