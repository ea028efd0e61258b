package app.signing

import com.jetbrains.ls.requests.PingRequest
import com.jetbrains.ls.responses.Action
import com.jetbrains.ls.responses.PingResponse
import com.jetbrains.ls.responses.ResponseCode
import cylera.konfy.GlobalKonfy

object PingHandler : RpcHandler<PingRequest, PingResponse>() {
    override fun createRequest(): PingRequest = PingRequest()

    override fun createResponse(): PingResponse = PingResponse()

    override fun handleRequest(request: PingRequest): PingResponse {
        return createResponse().apply {
            responseCode = ResponseCode.OK
            action = Action.NONE
            message = ""
            validationPeriod = this@PingHandler.validationPeriod
        }
    }

    override fun validateRequest(request: PingRequest): String? {
        if (!request.isSecure && GlobalKonfy.tryGet<Boolean>("allowInsecureConnections") != true) {
            return "The service requires secure connection"
        }
        return if (request.salt != 0L) null else "Salt not specified"
    }
}
