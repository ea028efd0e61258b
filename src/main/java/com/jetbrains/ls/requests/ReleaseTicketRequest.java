/*
 * Carries the id of a ticket being given back, plus the salt, product code and machine data held
 * by AbstractRequest.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ReleaseTicketResponse;

public class ReleaseTicketRequest extends AbstractRequest<ReleaseTicketResponse> {
    public static final String ACTION_NAME = "releaseTicket.action";

    private String ticketId;

    public ReleaseTicketRequest() {
    }

    /**
     * The product code comes before the ticket id here, while ProlongTicketRequest takes them the
     * other way round; both are Strings, so swapped arguments still compile.
     */
    public ReleaseTicketRequest(long salt, String productCode, String ticketId, String machineId, String hostName, String userName) {
        super(salt, productCode, machineId, hostName, userName);
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    @Override
    public String getActionName() {
        return ACTION_NAME;
    }
}
