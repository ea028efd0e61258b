// Stand-in for the string-hiding obfuscator's runtime (not available): one of its errors.
package com.app.crypto.errors.common;

public class DateFormatException extends RuntimeException {
  public DateFormatException(String message) {
    super(message);
  }
}
