/*
 * Carries a request for one permanent ticket identified by a single product code, version and
 * build date. The email and activation code are kept here, and the other values are passed to the
 * shared ticket-request base. Unlike the group request, the caller chooses the version, the build
 * date and the flag for sending the build date as the version to old servers.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainPermanentTicketResponse;

/**
 * Request fields:
 * Machine identification data: machineId, hostName, userName
 * Product identification data: productCode, version number
 * Key data: email, activationCode
 */
public class ObtainPermanentTicketRequest extends AbstractObtainTicketRequest<ObtainPermanentTicketResponse> {
  public static final String ACTION_NAME = "obtainPermanentTicket.action";

  private String email;
  private String activationCode;

  /**
   * Email and activationCode stay null until their setters run.
   */
  public ObtainPermanentTicketRequest() { }

  public ObtainPermanentTicketRequest(long salt,
                                      String productCode,
                                      int version,
                                      int buildDate,
                                      boolean sendBuildDateAsVersionToOldServers,
                                      String machineId,
                                      String hostName,
                                      String userName,
                                      String email,
                                      String activationCode) {
    // The arguments are reordered here: version and build date move after the user name, to match
    // the base constructor.
    super(salt, productCode, machineId, hostName, userName, version, buildDate, sendBuildDateAsVersionToOldServers);
    this.email = email;
    this.activationCode = activationCode;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getActivationCode() {
    return activationCode;
  }

  public void setActivationCode(String activationCode) {
    this.activationCode = activationCode;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }
}
