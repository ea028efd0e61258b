// Stand-in for the Kara web framework (not published): the servlet that reads the Kara config,
// finds the @Get classes of the route packages, tells the monitors of the start and end, and
// routes each request to its class.
package kara

import java.net.URLDecoder
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.html.Link
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.primaryConstructor
import org.jetbrains.intdev.utils.kotlin.reflection.ClassScanner
import org.jetbrains.intdev.utils.kotlin.reflection.filterIsAssignable

class KaraServlet : HttpServlet() {
    private lateinit var config: ApplicationConfig
    private lateinit var context: ApplicationContext
    private lateinit var application: Application
    private lateinit var routes: List<Route>

    override fun init() {
        val configName = servletContext.getInitParameter("kara.config") ?: "config/base.conf"
        val overrides = servletContext.initParameterNames.toList().associateWith { servletContext.getInitParameter(it) }
        val loader = Thread.currentThread().contextClassLoader
        config = (loader.getResourceAsStream(configName) ?: error("Kara config $configName is not found")).use {
            ApplicationConfig.parse(it, overrides)
        }
        val appClass = Class.forName(config["kara.appClass"], true, loader).kotlin
        application = (appClass.objectInstance ?: appClass.java.getDeclaredConstructor().newInstance()) as Application
        routes = config.tryGet("kara.routePackages").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .flatMap { ClassScanner.scanForClasses(loader, it).filterIsAssignable<Link>() }
            .mapNotNull { c -> c.kotlin.findAnnotation<Get>()?.let { Route(c.kotlin, it.route) } }
        context = ApplicationContext(config)
        application.monitors.forEach { it.created(context) }
    }

    override fun destroy() {
        application.monitors.forEach { it.destroyed(context) }
    }

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) = serve(req, resp)

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) = serve(req, resp)

    private fun serve(req: HttpServletRequest, resp: HttpServletResponse) {
        val path = req.pathInfo ?: "/"
        val match = routes.firstNotNullOfOrNull { route -> route.match(path)?.let { route to it } }
        if (match == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No route for $path")
            return
        }
        val (route, params) = match
        val actionContext = ActionContext(config, req, resp, !route.klass.hasAnnotation<NoSession>())
        actionContext.within {
            actionContext.writeResult {
                val target = try {
                    route.instantiate(params, req)
                } catch (e: IllegalArgumentException) {
                    return@writeResult object : ActionResult {
                        override fun writeResponse(response: HttpServletResponse) = response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.message)
                    }
                }
                when (target) {
                    is Request -> target.handle(actionContext)
                    is ActionResult -> target
                    else -> throw NotFoundException("Nothing to serve at $path")
                }
            }
        }
    }

    private class Route(val klass: KClass<*>, pattern: String) {
        private val segments = pattern.split('/').filter { it.isNotEmpty() }

        fun match(path: String): Map<String, String>? {
            val parts = path.split('/').filter { it.isNotEmpty() }
            if (parts.size != segments.size) return null
            val params = HashMap<String, String>()
            for ((segment, part) in segments.zip(parts)) {
                if (segment.startsWith(":")) params[segment.substring(1)] = URLDecoder.decode(part, "UTF-8")
                else if (segment != part) return null
            }
            return params
        }

        /**
         * Binds route parameters, then query parameters, to the constructor's parameters by name.
         */
        fun instantiate(routeParams: Map<String, String>, request: HttpServletRequest): Any {
            klass.objectInstance?.let { return it }
            val constructor = klass.primaryConstructor ?: error("$klass has no primary constructor")
            val args = constructor.parameters.mapNotNull { p ->
                val raw = routeParams[p.name] ?: request.getParameter(p.name)
                when {
                    raw != null -> p to convert(raw, p.type.classifier, p.name)
                    p.isOptional -> null
                    p.type.isMarkedNullable -> p to null
                    else -> throw IllegalArgumentException("Parameter \"${p.name}\" is required")
                }
            }.toMap()
            return constructor.callBy(args)
        }

        private fun convert(raw: String, type: Any?, name: String?): Any = try {
            when (type) {
                Int::class -> raw.toInt()
                Long::class -> raw.toLong()
                Boolean::class -> raw.toBooleanStrict()
                else -> raw
            }
        } catch (e: Exception) {
            throw IllegalArgumentException("Parameter \"$name\" has a wrong value: $raw")
        }
    }
}
