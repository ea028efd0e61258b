/*
 * Holds the agreement file name and the version the client already has, shared by the agreement
 * request types, on top of the common request fields that go to the superclass. The two full
 * constructors set the same agreement fields. One takes the identity as one object and the other
 * as machine, host and user strings. The no-argument constructor and the setters let fields be
 * filled one at a time.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.AbstractResponse;

import org.jetbrains.annotations.NotNull;

abstract class AbstractAgreementRequest<T extends AbstractResponse> extends AbstractRequest<T> {
  private String fileName;
  private String existingVersion;

  public static final String PRIVACY_POLICY_NAME = "privacy";

  AbstractAgreementRequest() {
  }

  AbstractAgreementRequest(
      long salt,
      String productCode,
      @NotNull UserIdentification userIdentification,
      String fileName,
      String existingVersion) {
    super(salt, productCode, userIdentification);
    this.fileName = fileName;
    this.existingVersion = existingVersion;
  }

  AbstractAgreementRequest(long salt,
                           String productCode,
                           String machineId,
                           String hostName,
                           String userName,
                           String fileName,
                           String existingVersion) {
    super(salt, productCode, machineId, hostName, userName);
    this.fileName = fileName;
    this.existingVersion = existingVersion;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getExistingVersion() {
    return existingVersion;
  }

  public void setExistingVersion(String existingVersion) {
    this.existingVersion = existingVersion;
  }

  /**
   * Builds the name by appending "/CL" to the product code, so "XY" gives "XY/CL"; a null code
   * gives "null/CL" through string concatenation.
   */
  public static String getEvaluationAgreementName(String productCode) {
    return productCode + "/CL";
  }
}
