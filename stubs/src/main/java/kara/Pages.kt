// Stand-in for the Kara web framework (not published): templates, their placeholders, HTML views
// and resources served from the classpath.
package kara

import javax.servlet.http.HttpServletResponse
import kotlin.html.Link
import kotlin.html.HTML
import kotlin.html.HtmlTag

abstract class Template<T : HtmlTag> {
    abstract fun T.render()
}

/**
 * A part of a template that the page fills.
 */
class Placeholder<T> {
    internal var content: (T.() -> Unit)? = null

    operator fun invoke(body: T.() -> Unit) {
        content = body
    }
}

fun <T> T.insert(placeholder: Placeholder<in T>) {
    placeholder.content?.invoke(this)
}

/**
 * Renders the template after the page has filled its placeholders.
 */
class HtmlTemplateView<T : Template<HTML>>(private val template: T, private val build: T.() -> Unit) : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        template.build()
        val html = HTML()
        with(template) { html.render() }
        val out = StringBuilder("<!DOCTYPE html>\n")
        html.render(out)
        response.contentType = "text/html; charset=UTF-8"
        response.writer.write(out.toString())
    }
}

/**
 * A file of the classpath, served at the class's @Get route.
 */
open class EmbeddedResource(val contentType: String, val path: String) : Link, ActionResult {
    override fun href(): String = (ActionContext.tryCurrent()?.request?.contextPath ?: "") +
        (this::class.java.getAnnotation(Get::class.java)?.route ?: error("${this::class} has no @Get route"))

    override fun writeResponse(response: HttpServletResponse) {
        val bytes = EmbeddedResource::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
            ?: throw NotFoundException("$path is not found")
        response.contentType = contentType
        response.setContentLength(bytes.size)
        response.outputStream.write(bytes)
    }
}
