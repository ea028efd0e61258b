/*
 * A checked exception with a message and an optional cause.
 */
package com.jetbrains.launcher.exceptions;

public class StatusException extends Exception {
  public StatusException(String message) {
    super(message);
  }

  public StatusException(String message, Throwable cause) {
    super(message, cause);
  }
}
