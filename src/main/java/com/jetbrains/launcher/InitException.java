/*
 * Signals failed launcher setup; Launcher.run prints its message and cause.
 */
package com.jetbrains.launcher;

public class InitException extends Exception {
  public InitException(String message, Throwable cause) {
    super(message, cause);
  }
}
