/*
 * Request sent under the action name "acceptAgreement.action", carrying the agreement fields of
 * the base type plus an optional license ID and user ID. Its constructors take the identity as an
 * object or as three strings, and a third form also sets the license and user IDs but takes no
 * product code.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.AcceptAgreementResponse;

import org.jetbrains.annotations.NotNull;

public class AcceptAgreementRequest extends AbstractAgreementRequest<AcceptAgreementResponse> {
  public static final String ACTION_NAME = "acceptAgreement.action";
  private String licenseID;
  private String uid;

  /**
   * Leaves every field unset so the object can be filled through setters.
   */
  public AcceptAgreementRequest() {
  }

  public AcceptAgreementRequest(
      long salt,
      String productCode,
      @NotNull UserIdentification userIdentification,
      String fileName,
      String existingVersion) {
    super(salt, productCode, userIdentification, fileName, existingVersion);
  }

  public AcceptAgreementRequest(long salt,
                                String productCode,
                                String machineId,
                                String hostName,
                                String userName,
                                String fileName,
                                String existingVersion) {
    super(salt, productCode, machineId, hostName, userName, fileName, existingVersion);
  }

  /**
   * Passes null as the product code to the superclass; the userId argument is stored in the uid
   * field, read through getUid.
   */
  public AcceptAgreementRequest(
      long salt,
      String machineId,
      String hostName,
      String userName,
      String fileName,
      String existingVersion,
      String licenseID,
      String userId) {
    super(salt, null, machineId, hostName, userName, fileName, existingVersion);
    this.licenseID = licenseID;
    this.uid = userId;
  }

  /**
   * Returns the same constant for every instance, whatever the field values are.
   */
  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  public String getLicenseID() {
    return licenseID;
  }

  public void setLicenseID(String licenseID) {
    this.licenseID = licenseID;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }
}
