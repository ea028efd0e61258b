/*
 * Handles prolong-ticket calls by renewing a ticket's check time on the server. It also sets the
 * delay before the client must prolong again.
 */
package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.config.Config
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.ProlongTicketRequest
import com.jetbrains.ls.responses.ProlongTicketResponse

class ProlongTicketRequestHandler : BaseFloatingRequestHandler<ProlongTicketRequest, ProlongTicketResponse>() {
    override fun createRpcRequest() = ProlongTicketRequest()

    override fun createRpcResponse() = ProlongTicketResponse()

    override fun handleValidatedRequest(request: ProlongTicketRequest): ProlongTicketResponse {
        // A missing ticketId is looked up as an empty id. prolongTicket returns null only when no
        // ticket has that id, and this gives the not-found error.
        Server.prolongTicket(request.ticketId ?: "") ?: return errorResponse("Ticket ${request.ticketId} is not found")
        return okResponse { }
    }

    /**
     * Also how long a ticket stays valid without prolongation; ten minutes unless configured.
     */
    override fun calculateNextValidationPeriod(): Long =
        Config.getValidationPeriod("prolongTicket.action") ?: (10 * 60 * 1_000)
}
