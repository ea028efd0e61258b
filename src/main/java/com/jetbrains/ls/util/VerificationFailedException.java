package com.jetbrains.ls.util;

/**
 * A signed answer did not verify, or could not be read.
 */
public class VerificationFailedException extends Exception {
  public VerificationFailedException(String message) {
    super(message);
  }

  public VerificationFailedException(Throwable cause) {
    super(cause);
  }

  public VerificationFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
