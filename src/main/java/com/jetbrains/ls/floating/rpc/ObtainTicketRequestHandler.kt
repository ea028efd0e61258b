package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.config.Config
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.ObtainTicketRequest
import com.jetbrains.ls.responses.ObtainTicketResponse
import com.jetbrains.ls.responses.ResponseCode

class ObtainTicketRequestHandler : BaseFloatingRequestHandler<ObtainTicketRequest,
    ObtainTicketResponse>() {

    override fun createRpcRequest(): ObtainTicketRequest = ObtainTicketRequest()

    override fun createRpcResponse(): ObtainTicketResponse = ObtainTicketResponse()

    override fun handleValidatedRequest(request: ObtainTicketRequest): ObtainTicketResponse {

        // A missing edition is passed on as an empty string rather than null.
        val productCode = Server.mapProductUUID(request.productFamilyId, request.edition ?: "")

        val ticket = Server.obtainTicket(
            request.ip,
            request.hostName,
            request.machineId,
            request.userName,
            productCode,
            request.versionNumber,
            request
        )

        // A null ticket means nothing could be handed out, so the client gets the "no matching
        // licenses" error.
        if (ticket != null) {
            return createRpcResponse().also {
                it.responseCode = ResponseCode.OK
                it.message = ""
                // Validation and prolongation periods are both set from the same value.
                it.validationPeriod = calculateNextValidationPeriod()
                // Tab-separated key=value pairs.
                it.ticketProperties = "licensee=${Server.licensee}\tlicenseType=${Server.licenseType}"
                it.prolongationPeriod = calculateNextValidationPeriod()
                it.ticketId = ticket.id
            }
        }
        return errorResponse("No matching licenses left on the server")
    }

    override fun calculateNextValidationPeriod(): Long {
        // With no configured period for obtainTicket.action, this falls back to 10 * 60 * 1_000 =
        // 600000 ms, which is ten minutes.
        return Config.getValidationPeriod("obtainTicket.action") ?: 10 * 60 * 1_000
    }
}
