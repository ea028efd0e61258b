// Stand-in for the Kara web framework (not published): requests, links and action results.
package kara

import java.net.URLEncoder
import java.util.concurrent.Executors
import javax.servlet.http.HttpServletResponse
import kotlin.html.Link
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

fun link(url: String): Link = object : Link {
    override fun href() = url
}

fun contextPath(): String = ActionContext.current().request.contextPath

interface ActionResult {
    fun writeResponse(response: HttpServletResponse)
}

class TextResult(val text: String, val contentType: String = "text/plain") : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        response.contentType = "$contentType; charset=UTF-8"
        response.writer.write(text)
    }
}

class RedirectResult(val url: String) : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        response.sendRedirect(url)
    }
}

/**
 * Answered with 404 and the message.
 */
class NotFoundException(message: String) : RuntimeException(message)

/**
 * A page or action: the class's @Get route serves it, and an instance links to itself with its
 * properties in the route and the query.
 */
abstract class Request(private val action: ActionContext.() -> ActionResult) : Link {
    fun handle(context: ActionContext): ActionResult = context.action()

    override fun href(): String {
        val route = this::class.findAnnotation<Get>()?.route ?: error("${this::class} has no @Get route")
        val values = this::class.memberProperties.associate { it.name to it.getter.call(this) }
        val used = HashSet<String>()
        val path = route.split('/').joinToString("/") { segment ->
            if (segment.startsWith(":")) {
                used.add(segment.substring(1))
                URLEncoder.encode(values[segment.substring(1)].toString(), "UTF-8")
            } else segment
        }
        val query = this::class.primaryConstructor?.parameters.orEmpty()
            .mapNotNull { p -> values[p.name]?.takeIf { p.name !in used }?.let { "${p.name}=${URLEncoder.encode(it.toString(), "UTF-8")}" } }
        val prefix = ActionContext.tryCurrent()?.request?.contextPath ?: ""
        return prefix + path + if (query.isEmpty()) "" else query.joinToString("&", "?")
    }
}

private val asyncExecutor = Executors.newCachedThreadPool { Thread(it, "Kara async").apply { isDaemon = true } }

/**
 * Answers from another thread, through the servlet's asynchronous mode.
 */
fun ActionContext.async(body: ActionContext.() -> ActionResult): ActionResult = object : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        val context = this@async
        val asyncContext = context.request.startAsync()
        asyncContext.timeout = 0
        asyncExecutor.execute {
            try {
                context.within { context.writeResult { context.body() } }
            } finally {
                asyncContext.complete()
            }
        }
    }
}
