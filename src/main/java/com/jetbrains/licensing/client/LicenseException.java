package com.jetbrains.licensing.client;

/**
 * Base class for license-related errors.
 */
public class LicenseException extends Exception {
  public LicenseException() {
  }

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }

  public LicenseException(Throwable cause) {
    super(cause);
  }

  // No stack trace is captured for these exceptions.
  @SuppressWarnings("RedundantThrows")
  @Override
  public synchronized Throwable fillInStackTrace() {
    // Returning this skips the stack walk, so these exceptions are cheap to create. Their
    // getStackTrace returns an empty array.
    return this;
  }
}
