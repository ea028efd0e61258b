/*
 * Carries the id of an existing ticket to extend, plus the salt, product code and machine data
 * held by AbstractRequest.
 */
package com.jetbrains.ls.requests;

import com.jetbrains.ls.responses.ProlongTicketResponse;

public class ProlongTicketRequest extends AbstractRequest<ProlongTicketResponse> {
    public static final String ACTION_NAME = "prolongTicket.action";

    private String ticketId;

    public ProlongTicketRequest() {
    }

    /**
     * Takes the ticket id before the product code, the opposite order from ReleaseTicketRequest's
     * constructor, even though both pass the same values to the base.
     */
    public ProlongTicketRequest(long salt, String ticketId, String productCode, String machineId, String hostName, String userName) {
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
