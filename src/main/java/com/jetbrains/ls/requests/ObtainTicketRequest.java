package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ObtainTicketResponse;

/**
 * Asks a floating server for a ticket for one product; edition tells editions of one product
 * family apart.
 */
public class ObtainTicketRequest extends AbstractObtainTicketRequest<ObtainTicketResponse> {
  public static final String ACTION_NAME = "obtainTicket.action";

  private String edition;

  public ObtainTicketRequest() {
  }

  public ObtainTicketRequest(long salt, String productCode, int version, int buildDate, boolean sendBuildDateAsVersionToOldServers,
                             String machineId, String hostName, String userName) {
    super(salt, productCode, machineId, hostName, userName, version, buildDate, sendBuildDateAsVersionToOldServers);
  }

  public String getEdition() {
    return edition;
  }

  public void setEdition(String edition) {
    this.edition = edition;
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }
}
