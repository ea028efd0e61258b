package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.responses.AbstractResponse

import dallalio.licenseService.BaseRpcRequestHandler

abstract class BaseFloatingRequestHandler<Request : AbstractRequest<Response>,
    Response : AbstractResponse> : BaseRpcRequestHandler<Request, Response>() {

    /**
     * Base checks run first so their error wins. After that, a lapsed server lease rejects every
     * floating request before any handler logic runs.
     */
    override fun validateRequest(r: Request): String? {
        val error = super.validateRequest(r)
        if (error != null) return error
        if (!Server.hasValidLease()) {
            return "Server lease has expired. Please make sure JetBrains Account connection is available."
        }
        return null
    }
}
