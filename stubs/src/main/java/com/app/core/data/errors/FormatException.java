// Stand-in for the string-hiding obfuscator's runtime (not available): one of its errors.
package com.app.core.data.errors;

public class FormatException extends RuntimeException {
  public FormatException(String message) {
    super(message);
  }
}
