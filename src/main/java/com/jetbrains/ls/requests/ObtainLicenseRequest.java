/*
 * Request sent under "obtainLicense.action" that carries a user ID, product edition, version
 * number and build date on top of the common request fields. Its single full constructor takes the
 * identity as machine, host and user strings. There productCode comes after those strings, while
 * the superclass receives it second.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainLicenseResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObtainLicenseRequest extends AbstractRequest<ObtainLicenseResponse> {
  public static final String ACTION_NAME = "obtainLicense.action";

  private String userId;
  /**
   * Remains 0 when the no-argument constructor is used and setBuildDate is never called.
   */
  private long buildDate = 0;
  private int version;
  private String edition;

  public ObtainLicenseRequest() {
  }

  /**
   * Every string argument except edition is marked not-null, and edition may be null. version and
   * buildDate are stored as given with no range check.
   */
  public ObtainLicenseRequest(long salt,
                              @NotNull String userId,
                              @NotNull String machineId,
                              @NotNull String hostName,
                              @NotNull String userName,
                              @NotNull String productCode,
                              @Nullable String edition,
                              int version,
                              long buildDate
  ) {
    super(salt, productCode, machineId, hostName, userName);
    this.userId = userId;
    this.edition = edition;
    this.version = version;
    this.buildDate = buildDate;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public long getBuildDate() {
    return buildDate;
  }

  public void setBuildDate(long buildDate) {
    this.buildDate = buildDate;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getEdition() {
    return edition;
  }

  public void setEdition(String edition) {
    this.edition = edition;
  }
}
