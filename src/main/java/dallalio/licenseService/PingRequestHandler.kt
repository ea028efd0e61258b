package dallalio.licenseService

import com.jetbrains.ls.requests.PingRequest
import com.jetbrains.ls.responses.PingResponse
import com.jetbrains.ls.responses.ResponseCode
import kara.ActionContext

class PingRequestHandler : BaseRpcRequestHandler<PingRequest, PingResponse>() {
    override fun createRpcRequest() = PingRequest()

    override fun createRpcResponse() = PingResponse()

    override fun handleValidatedRequest(request: PingRequest): PingResponse {
        return createRpcResponse().apply {
            responseCode = ResponseCode.OK
            message = ""
            validationPeriod = calculateNextValidationPeriod()
        }
    }

    /**
     * Returns the rejection message, or null when the request passes. The insecure check runs
     * first, so a plain connection is reported even when the salt is also missing.
     */
    override fun validateRequest(r: PingRequest): String? {
        return when {
            // Only the exact config value "true" lets insecure requests through.
            !r.isSecure && ActionContext.current().config.tryGet("allowInsecureConnections") != "true" -> {
                "The service requires secure connection"
            }
            // Zero counts as an absent salt.
            r.salt == 0L -> {
                "Salt not specified"
            }
            else -> null
        }
    }
}
