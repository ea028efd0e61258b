/*
 * Holds the fields that every RPC answer shares; subclasses add their own, and ResponseMarshaller
 * writes and reads all of them as bean properties.
 */
package com.jetbrains.ls.responses;

/**
 * An RPC answer. salt echoes the request's; validationPeriod (ms) is when to ask again.
 */
public abstract class AbstractResponse {
  private ResponseCode responseCode;
  private String message;
  private long salt;
  private long validationPeriod;

  public ResponseCode getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(ResponseCode responseCode) {
    this.responseCode = responseCode;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public long getSalt() {
    return salt;
  }

  public void setSalt(long salt) {
    this.salt = salt;
  }

  public long getValidationPeriod() {
    return validationPeriod;
  }

  public void setValidationPeriod(long validationPeriod) {
    this.validationPeriod = validationPeriod;
  }

  @Override
  public String toString() {
    // Prints the class name and code, adding the message only when it is non-empty, e.g.
    // PingResponse{ERROR}; salt and validation period are left out.
    return getClass().getSimpleName() + "{" + responseCode + (message == null || message.isEmpty() ? "" : ", " + message) + "}";
  }
}
