// Stand-in for Kara's Bootstrap helpers (kotlin.html.bootstrap, not published): the Bootstrap 3
// assets (served from the copies the build takes from the jQuery and Bootstrap webjars) and the
// navbar, button and alignment helpers the pages use.
package kotlin.html.bootstrap

import kara.EmbeddedResource
import kara.Get
import kotlin.html.A
import kotlin.html.DIV
import kotlin.html.HtmlBodyTag
import kotlin.html.HtmlTag

@Get("/resources/bootstrap.css")
object Bootstrap : EmbeddedResource("text/css", "resources/bootstrap.css")

@Get("/resources/bootstrap.js")
object BootstrapJS : EmbeddedResource("text/javascript", "resources/bootstrap.js")

@Get("/resources/sausa.js")
object SausaJS : EmbeddedResource("text/javascript", "resources/sausa.js")

@Suppress("EnumEntryName")
enum class navbarPosition { top, bottom }

@Suppress("EnumEntryName")
enum class highlight { default_, primary, success, info, warning, danger }

private class NAV : HtmlBodyTag("nav")

fun HtmlBodyTag.navbar(position: navbarPosition, body: DIV.() -> Unit) {
    build(NAV()) {
        addClass("navbar navbar-default navbar-fixed-${position.name}")
        build(DIV(), body)
    }
}

/**
 * A link styled as a button of the given colour.
 */
fun HtmlBodyTag.action(h: highlight, body: A.() -> Unit) = build(A()) {
    addClass("btn btn-${h.name.trimEnd('_')}")
    body()
}

fun HtmlTag.pullRight() = addClass("pull-right")
