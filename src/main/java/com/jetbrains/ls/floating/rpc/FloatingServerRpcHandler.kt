package com.jetbrains.ls.floating.rpc

import app.signing.ResponseWriter
import com.jetbrains.ls.floating.FloatingPrivateKeys
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.upstream.LogQueue
import com.jetbrains.ls.responses.AbstractFloatingResponse

import dallalio.licenseService.BaseRpcRequestHandler
import dallalio.licenseService.PingRequestHandler

import kara.Get
import kara.NoSession
import kara.NotFoundException
import kara.Request
import kara.async

@Get("/rpc/:action")
@NoSession
class FloatingServerRpcHandler(
  val action: String
) : Request(action = {
  val handler: BaseRpcRequestHandler<*, *> = when (action) {
    "obtainPermanentTicketGroup.action" -> ObtainPermanentTicketGroupRequestHandler()
    "releaseTicket.action" -> ReleaseTicketRequestHandler()
    "ping.action" -> PingRequestHandler()
    "getPermanentActivationCode.action" -> GetPermanentActivationRequestHandler()
    "obtainPermanentTicket.action" -> ObtainPermanentTicketRequestHandler()
    "obtainTicket.action" -> ObtainTicketRequestHandler()
    "prolongTicket.action" -> ProlongTicketRequestHandler()
    else -> throw NotFoundException("Unknown action $action")
  }
  async {
    // r is the request as the handler parsed it. Both r and the response feed the log line below.
    val (r, response) = handler.handleRequest(request)
    // floating responses carry the current server lease and its signature
    if (response is AbstractFloatingResponse) {
      response.serverLease = Server.leaseString
      response.leaseSignature = Server.leaseSignature
    }
    // Actions in Server.mutedActions still run and still answer. Only their log entry is skipped.
    if (action !in Server.mutedActions) {
      LogQueue.append("$r ==> $response\n")
    }
    ResponseWriter(response, FloatingPrivateKeys)
  }
})
