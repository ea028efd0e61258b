/*
 * Adds the user id to the common answer fields, with a shortcut for building a refusal.
 */
package com.jetbrains.ls.responses;

/**
 * The account's answer to a sign-in: the user's id, or the refusal.
 */
public class ObtainUserIdResponse extends AbstractResponse {
  private String userId;

  /**
   * ResponseMarshaller.readBean creates answers through this constructor; without it, the
   * four-argument constructor would leave the class with none.
   */
  public ObtainUserIdResponse() {
  }

  public ObtainUserIdResponse(String userId, ResponseCode responseCode, String message, long validationPeriod) {
    this.userId = userId;
    setResponseCode(responseCode);
    setMessage(message);
    setValidationPeriod(validationPeriod);
  }

  public static ObtainUserIdResponse error(String message) {
    // The refusal has no user id and a validation period of 0.
    return new ObtainUserIdResponse(null, ResponseCode.ERROR, message, 0L);
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
}
