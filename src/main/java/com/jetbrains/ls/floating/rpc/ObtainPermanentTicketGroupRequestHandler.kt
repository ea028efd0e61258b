package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.requests.ObtainPermanentTicketGroupRequest
import com.jetbrains.ls.responses.ObtainPermanentTicketGroupResponse

import dallalio.licenseService.BaseRpcRequestHandler

/**
 * This action still resolves to a handler, so a client calling it always gets an error response
 * rather than NotFound.
 */
class ObtainPermanentTicketGroupRequestHandler :
  BaseRpcRequestHandler<ObtainPermanentTicketGroupRequest, ObtainPermanentTicketGroupResponse>() {
  override fun createRpcRequest(): ObtainPermanentTicketGroupRequest {
    return ObtainPermanentTicketGroupRequest()
  }

  override fun createRpcResponse(): ObtainPermanentTicketGroupResponse {
    return ObtainPermanentTicketGroupResponse()
  }

  override fun handleValidatedRequest(request: ObtainPermanentTicketGroupRequest): ObtainPermanentTicketGroupResponse {
    return errorResponse("Permanent tickets are no long supported.")
  }
}
