/*
 * Request sent under "obtainAgreement.action" that asks for an agreement by file name and existing
 * version. It carries optional license and user IDs, consent options, a build date and an
 * early-access flag. The constructor taking an identity object sets only the IDs, leaving
 * consentOptions null, buildDate 0 and eap false. The string-identity constructor sets all of
 * these fields.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainAgreementResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObtainAgreementRequest extends AbstractAgreementRequest<ObtainAgreementResponse> {
  public static final String ACTION_NAME = "obtainAgreement.action";
  private String licenseID;
  private String uid;
  /**
   * Stays 0 unless the string-identity constructor or setBuildDate supplies a value.
   */
  private long buildDate = 0;

  /**
   * Null unless passed to the long constructor or set later; the getter is also marked nullable,
   * so callers must handle null.
   */
  @Nullable
  private String consentOptions;

  /**
   * Defaults to false when the object-identity or no-argument constructor is used.
   */
  private boolean eap;

  public ObtainAgreementRequest() {
  }

  public ObtainAgreementRequest(
      long salt,
      String productCode,
      @NotNull UserIdentification userIdentification,
      String fileName,
      String existingVersion,
      @Nullable String licenseID,
      @Nullable String userId) {
    super(salt, productCode, userIdentification, fileName, existingVersion);
    this.licenseID = licenseID;
    uid = userId;
  }

  /**
   * The isEap argument is stored in the eap field, read back through isEap().
   */
  public ObtainAgreementRequest(
      long salt,
      String productCode,
      String machineId,
      String hostName,
      String userName,
      String fileName,
      String existingVersion,
      @Nullable String licenseID,
      @Nullable String userId,
      @Nullable String consentOptions,
      long buildDate,
      boolean isEap
  ) {
    super(salt, productCode, machineId, hostName, userName, fileName, existingVersion);
    this.licenseID = licenseID;
    uid = userId;
    this.consentOptions = consentOptions;
    this.buildDate = buildDate;
    this.eap = isEap;
  }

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

  @Nullable
  public String getConsentOptions() {
    return consentOptions;
  }

  public void setConsentOptions(@Nullable String consentOptions) {
    this.consentOptions = consentOptions;
  }

  public long getBuildDate() {
    return buildDate;
  }

  public void setBuildDate(long buildDate) {
    this.buildDate = buildDate;
  }

  public boolean isEap() {
    return eap;
  }

  public void setEap(boolean eap) {
    this.eap = eap;
  }
}
