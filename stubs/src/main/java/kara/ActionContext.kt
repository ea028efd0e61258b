// Stand-in for the Kara web framework (not published): what an action sees of its request.
package kara

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpSession
import kotlin.html.Link
import org.slf4j.LoggerFactory

class ActionContext(
    val config: ApplicationConfig,
    val request: HttpServletRequest,
    val response: HttpServletResponse,
    private val allowSession: Boolean
) {
    val session: HttpSession
        get() {
            check(allowSession) { "${request.requestURI} is served without a session" }
            return request.getSession(true)
        }

    fun redirect(link: Link): ActionResult = RedirectResult(link.href())

    fun <T> within(body: () -> T): T {
        val previous = current.get()
        current.set(this)
        try {
            return body()
        } finally {
            current.set(previous)
        }
    }

    /**
     * Computes the result and writes it; a NotFoundException answers 404, other failures 500.
     */
    fun writeResult(result: () -> ActionResult) {
        try {
            result().writeResponse(response)
        } catch (e: NotFoundException) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.message)
        } catch (e: Exception) {
            LOG.error("Failed to serve ${request.requestURI}", e)
            if (!response.isCommitted) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.message)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ActionContext::class.java)
        private val current = ThreadLocal<ActionContext>()

        fun current(): ActionContext = current.get() ?: error("No request is being served")

        fun tryCurrent(): ActionContext? = current.get()
    }
}
