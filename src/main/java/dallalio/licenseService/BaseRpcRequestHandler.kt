package dallalio.licenseService

import com.jetbrains.ls.config.Config
import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.requests.PingRequest
import com.jetbrains.ls.responses.AbstractResponse
import com.jetbrains.ls.responses.ResponseCode
import com.jetbrains.ls.util.IntrospectionUtil
import com.jetbrains.ls.util.ResponseMarshaller
import java.util.Random
import javax.servlet.http.HttpServletRequest
import kara.ActionContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseRpcRequestHandler<Request : AbstractRequest<Response>, Response : AbstractResponse> {
  companion object {
    val rnd = Random()
    val LOG: Logger = LoggerFactory.getLogger("l_service")

    // Scales the value by a random factor between 0.75 and 1.25.
    fun Long.shuffle(): Long = (this * (0.75F + rnd.nextFloat() / 2)).toLong()
  }

  abstract fun createRpcRequest(): Request
  abstract fun createRpcResponse(): Response

  abstract fun handleValidatedRequest(r: Request): Response

  fun handleRequest(request: HttpServletRequest): Pair<Request, Response> {
    val rpcRequest = createRpcRequest(request)
    try {
      val rpcResponse = (validateRequest(rpcRequest)?.let{ errorResponse(it) } ?: handleValidatedRequest(rpcRequest)).also {
        it.salt = rpcRequest.salt
      }
      LOG.info("$rpcRequest ==> $rpcResponse")
      return rpcRequest to rpcResponse
    } catch (e: Throwable) {
      LOG.error("$rpcRequest ==> INTERNAL_ERROR", e)
      return rpcRequest to internalErrorResponse(e).also {
        it.salt = rpcRequest.salt
      }
    }
  }

  open fun validateRequest(r: Request): String? =
      if (!r.isSecure && ActionContext.current().config.tryGet("allowInsecureConnections") != "true") "The service requires secure connection"
      else if (r.salt == 0L) "Salt not specified"
      else if (r.machineId == null) "Requestor machine ID not specified"
      else if (r.productFamilyId == null && r !is PingRequest) "Requestor product code not specified"
      else null


  fun errorResponse(message: String): Response = createRpcResponse().also {
    it.responseCode = ResponseCode.ERROR
    it.message = message
  }

  fun internalErrorResponse(e: Throwable): Response = createRpcResponse().also {
    it.responseCode = ResponseCode.SERVER_INTERNAL_ERROR
    it.message = e.message
  }

  fun okResponse(builder: Response.() -> Unit): Response = createRpcResponse().also {
    it.responseCode = ResponseCode.OK
    it.message = ""
    it.validationPeriod = calculateNextValidationPeriod()
    builder(it)
  }

  open fun calculateNextValidationPeriod(): Long {
    return (Config.baseValidationPeriod ?: 60 * 60 * 1000L).shuffle()
  }

  private fun createRpcRequest(request: HttpServletRequest): Request {
    val rpcRequest = createRpcRequest()
    val propertyDescriptors = IntrospectionUtil.getProperties(rpcRequest.javaClass)
    propertyDescriptors.forEach {
      val propertyName = it.name
      val propertyValue = request.getParameter(propertyName)
      if (propertyValue != null) {
        it.writeMethod.invoke(rpcRequest, ResponseMarshaller.convertValue(propertyValue, it.propertyType))
      }
    }

    rpcRequest.isSecure = request.isSecure
    rpcRequest.ip = getIp(request)

    return rpcRequest
  }

  private fun getIp(request: HttpServletRequest): String {
    // Ignores missing, empty and "unknown" values.
    fun check(ip: String?): String? {
      return if (ip != null && ip.isNotEmpty() && !"unknown".equals(ip, true)) ip else null
    }

    return check(request.getHeader("X-Forwarded-For")) ?: check(request.getHeader("Proxy-Client-IP")) ?: check(request.getHeader("WL-Proxy-Client-IP")) ?: check(request.getHeader("HTTP_CLIENT_IP"))
    ?: check(request.getHeader("HTTP_X_FORWARDED_FOR")) ?: check(request.getAttribute("org.apache.catalina.AccessLog.RemoteAddr")?.toString())
    ?: check(request.getHeader("x-real-ip")) ?: request.remoteAddr
  }
}
