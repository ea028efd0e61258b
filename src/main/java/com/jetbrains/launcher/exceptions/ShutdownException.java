/*
 * A checked exception holding a message and, optionally, the exception that caused it.
 */
package com.jetbrains.launcher.exceptions;

public class ShutdownException extends Exception {
  public ShutdownException(String message) {
    super(message);
  }

  public ShutdownException(String message, Throwable cause) {
    super(message, cause);
  }
}
