package app.signing

import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.responses.AbstractResponse
import dallalio.licenseService.BaseRpcRequestHandler

/**
 * An RPC handler, under the member names these handlers use; the RPC handling itself is the base
 * handler's.
 */
abstract class RpcHandler<Request : AbstractRequest<Response>, Response : AbstractResponse> : BaseRpcRequestHandler<Request, Response>() {
    abstract fun createRequest(): Request

    abstract fun createResponse(): Response

    abstract fun handleRequest(request: Request): Response

    override fun createRpcRequest(): Request = createRequest()

    override fun createRpcResponse(): Response = createResponse()

    override fun handleValidatedRequest(r: Request): Response = handleRequest(r)

    val validationPeriod: Long
        get() = calculateNextValidationPeriod()
}
