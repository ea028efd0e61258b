// Stand-in for the string-hiding obfuscator's runtime (not available): one of its errors.
package com.app.util.error.base;

public class ApplicationException extends RuntimeException {
  public ApplicationException(String message) {
    super(message);
  }
}
