/*
 * Request sent under "fetchData.action", carrying an optional license ID and user ID plus two
 * version strings. The constructors set only the two IDs, which the annotations allow to be null.
 * The two version strings stay null until their setters run.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.GenericDataResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDataRequest extends AbstractRequest<GenericDataResponse> {
  public static final String ACTION_NAME = "fetchData.action";
  private String licenseID;
  private String uid;
  /**
   * No constructor sets this field or blVersion below; only setCrlVersion and setBlVersion assign
   * them.
   */
  private String crlVersion;
  private String blVersion;

  public GenericDataRequest() {
  }

  /**
   * The userId argument is stored in the uid field, whose accessors are getUid and setUid.
   */
  public GenericDataRequest(long salt,
                            String productCode,
                            @NotNull UserIdentification userIdentification,
                            @Nullable String licenseID,
                            @Nullable String userId) {
    super(salt, productCode, userIdentification);
    this.licenseID = licenseID;
    uid = userId;
  }

  public GenericDataRequest(long salt,
                            String productCode,
                            String machineId,
                            String hostName,
                            String userName,
                            @Nullable String licenseID,
                            @Nullable String userId) {
    super(salt, productCode, machineId, hostName, userName);
    this.licenseID = licenseID;
    uid = userId;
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

  public String getCrlVersion() {
    return crlVersion;
  }

  public void setCrlVersion(String crlVersion) {
    this.crlVersion = crlVersion;
  }

  public String getBlVersion() {
    return blVersion;
  }

  public void setBlVersion(String blVersion) {
    this.blVersion = blVersion;
  }
}
