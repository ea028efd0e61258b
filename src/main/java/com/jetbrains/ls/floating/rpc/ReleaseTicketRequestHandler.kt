/*
 * Handles release-ticket calls by releasing one obtain of a ticket on the server.
 */
package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.ReleaseTicketRequest
import com.jetbrains.ls.responses.ReleaseTicketResponse

class ReleaseTicketRequestHandler : BaseFloatingRequestHandler<ReleaseTicketRequest, ReleaseTicketResponse>() {
    override fun createRpcRequest() = ReleaseTicketRequest()

    override fun createRpcResponse() = ReleaseTicketResponse()

    override fun handleValidatedRequest(request: ReleaseTicketRequest): ReleaseTicketResponse {
        // releaseTicket returns the ticket even when other obtains still hold its seat, so that
        // case also replies ok. Only an unknown id gives the error.
        Server.releaseTicket(request.ticketId ?: "") ?: return errorResponse("Ticket ${request.ticketId} is not found")
        return okResponse { }
    }
}
