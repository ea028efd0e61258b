package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.requests.ObtainPermanentTicketRequest
import com.jetbrains.ls.responses.ObtainPermanentTicketResponse

import dallalio.licenseService.BaseRpcRequestHandler

/**
 * This action still resolves to a handler, so a client calling it gets an error response rather
 * than NotFound.
 */
class ObtainPermanentTicketRequestHandler :
  BaseRpcRequestHandler<ObtainPermanentTicketRequest, ObtainPermanentTicketResponse>() {
  override fun createRpcRequest(): ObtainPermanentTicketRequest {
    return ObtainPermanentTicketRequest()
  }

  override fun createRpcResponse(): ObtainPermanentTicketResponse {
    return ObtainPermanentTicketResponse()
  }

  override fun handleValidatedRequest(request: ObtainPermanentTicketRequest): ObtainPermanentTicketResponse {
    return errorResponse("Permanent tickets are no long supported.")
  }
}
