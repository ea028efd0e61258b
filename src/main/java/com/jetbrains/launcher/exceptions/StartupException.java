/*
 * A checked exception holding a message and, optionally, the exception that caused it.
 */
package com.jetbrains.launcher.exceptions;

public class StartupException extends Exception {
  public StartupException(String message) {
    super(message);
  }

  public StartupException(String message, Throwable cause) {
    super(message, cause);
  }
}
