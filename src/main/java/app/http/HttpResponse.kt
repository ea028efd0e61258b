package app.http

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.util.EntityUtils

/**
 * Utility function that provides [use] extension functionality
 * for [CloseableHttpResponse] instances, and ensures its contents
 * are consumed in the end.
 */
inline fun <T> CloseableHttpResponse.useResponse(body: (CloseableHttpResponse) -> T): T = use {
    val result = body(this)
    // Consuming the entity before use closes the response releases the connection for reuse. If
    // body throws, this step is skipped, but the response is still closed.
    EntityUtils.consume(entity)
    result
}
