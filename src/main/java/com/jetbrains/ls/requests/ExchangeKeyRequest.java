/*
 * Request sent under "exchangeKey.action" that carries an old license key with a first name, last
 * name and email, next to the common request fields held by the superclass. Both full constructors
 * set the same four fields. They differ only in whether the identity arrives as one object or as
 * separate machine, host and user strings. Fields not given to a constructor stay null until their
 * setter is called.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ExchangeKeyResponse;

import org.jetbrains.annotations.NotNull;

public class ExchangeKeyRequest extends AbstractRequest<ExchangeKeyResponse> {
  public static final String ACTION_NAME = "exchangeKey.action";

  private String oldLicenseKey;
  private String firstName;
  private String lastName;
  private String email;

  public String getOldLicenseKey() {
    return oldLicenseKey;
  }

  public void setOldLicenseKey(String oldLicenseKey) {
    this.oldLicenseKey = oldLicenseKey;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * Leaves all four fields null; the object is then filled through setters.
   */
  public ExchangeKeyRequest() {
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  /**
   * Only userIdentification is marked not-null here; none of the other arguments are checked
   * before being stored.
   */
  public ExchangeKeyRequest(
      long salt,
      String productCode,
      @NotNull UserIdentification userIdentification,
      String oldLicenseKey,
      String firstName,
      String lastName,
      String email
  ) {
    super(salt, productCode, userIdentification);
    this.oldLicenseKey = oldLicenseKey;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
  }

  /**
   * Makes the same field assignments as the constructor above; machineId, hostName and userName go
   * unchanged to the superclass.
   */
  public ExchangeKeyRequest(long salt,
                            String productCode,
                            String machineId,
                            String hostName,
                            String userName,
                            String oldLicenseKey,
                            String firstName,
                            String lastName,
                            String email
  ) {
    super(salt, productCode, machineId, hostName, userName);
    this.oldLicenseKey = oldLicenseKey;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
  }
}
