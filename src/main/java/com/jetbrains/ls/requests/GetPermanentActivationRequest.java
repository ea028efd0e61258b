/*
 * Request sent under "getPermanentActivationCode.action" that carries an email on top of the
 * common request fields. It has no constructor that takes an identity object, only machine, host
 * and user strings.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.GetPermanentActivationResponse;

public class GetPermanentActivationRequest extends AbstractRequest<GetPermanentActivationResponse> {
  public static final String ACTION_NAME = "getPermanentActivationCode.action";

  private String email;

  public GetPermanentActivationRequest() {
  }

  /**
   * The email comes before machineId, hostName and userName here, while the superclass call takes
   * those three strings right after the product code.
   */
  public GetPermanentActivationRequest(long salt,
                                       String productCode,
                                       String email,
                                       String machineId,
                                       String hostName,
                                       String userName) {
    super(salt, productCode, machineId, hostName, userName);
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }
}
