package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.requests.ObtainTicketRequest

object RequestUtils {
    /**
     * The product a request is for: its product code, else the code its product family and
     * edition stand for.
     */
    fun productCode(request: AbstractRequest<*>): String =
        request.productCode ?: Server.mapProductUUID(request.productFamilyId, (request as? ObtainTicketRequest)?.edition ?: "")
}
