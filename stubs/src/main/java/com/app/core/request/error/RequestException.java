// Stand-in for the string-hiding obfuscator's runtime (not available): one of its errors.
package com.app.core.request.error;

public class RequestException extends RuntimeException {
  public RequestException(String message) {
    super(message);
  }
}
