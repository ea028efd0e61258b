package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.requests.GetPermanentActivationRequest
import com.jetbrains.ls.responses.GetPermanentActivationResponse

import dallalio.licenseService.BaseRpcRequestHandler

/**
 * This action still resolves to a handler, so a client calling it gets an error response rather
 * than NotFound.
 */
class GetPermanentActivationRequestHandler :
  BaseRpcRequestHandler<GetPermanentActivationRequest, GetPermanentActivationResponse>() {
  override fun createRpcRequest(): GetPermanentActivationRequest {
    return GetPermanentActivationRequest()
  }

  override fun createRpcResponse(): GetPermanentActivationResponse {
    return GetPermanentActivationResponse()
  }

  override fun handleValidatedRequest(request: GetPermanentActivationRequest): GetPermanentActivationResponse {
    return errorResponse("Permanent tickets are no long supported.")
  }
}
