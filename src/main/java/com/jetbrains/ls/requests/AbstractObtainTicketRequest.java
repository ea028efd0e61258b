package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.AbstractResponse;

/**
 * Names the product version a ticket is asked for. Old servers read only versionNumber, so with
 * sendBuildDateAsVersionToOldServers the build date goes there instead of the version.
 */
public abstract class AbstractObtainTicketRequest<T extends AbstractResponse> extends AbstractRequest<T> {
  private int versionNumber;
  private int buildDate;

  protected AbstractObtainTicketRequest() {
  }

  protected AbstractObtainTicketRequest(long salt, String productCode, String machineId, String hostName, String userName,
                                        int version, int buildDate, boolean sendBuildDateAsVersionToOldServers) {
    super(salt, productCode, machineId, hostName, userName);
    this.versionNumber = sendBuildDateAsVersionToOldServers ? buildDate : version;
    this.buildDate = buildDate;
  }

  public int getVersionNumber() {
    return versionNumber;
  }

  public void setVersionNumber(int versionNumber) {
    this.versionNumber = versionNumber;
  }

  public int getBuildDate() {
    return buildDate;
  }

  public void setBuildDate(int buildDate) {
    this.buildDate = buildDate;
  }
}
