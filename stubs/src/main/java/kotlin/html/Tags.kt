// Stand-in for Kara's HTML builder (kotlin.html, not published): the tags, attributes and styles
// the pages use; a tag renders itself and its children as HTML.
package kotlin.html

/**
 * Anything a page can link to: a request, a resource, an address.
 */
interface Link {
    fun href(): String
}

class Dimension(val value: Int, val unit: String) {
    override fun toString() = "$value$unit"
}

val Int.px: Dimension
    get() = Dimension(this, "px")

class StyleBuilder {
    internal val properties = LinkedHashMap<String, String>()

    var paddingTop: Dimension? by property("padding-top")
    var marginTop: Dimension? by property("margin-top")
    var marginBottom: Dimension? by property("margin-bottom")

    private fun property(name: String) = object : kotlin.properties.ReadWriteProperty<StyleBuilder, Dimension?> {
        override fun getValue(thisRef: StyleBuilder, property: kotlin.reflect.KProperty<*>) = null
        override fun setValue(thisRef: StyleBuilder, property: kotlin.reflect.KProperty<*>, value: Dimension?) {
            if (value == null) properties.remove(name) else properties[name] = value.toString()
        }
    }
}

abstract class HtmlTag(val tagName: String, private val empty: Boolean = false) {
    private val attributes = LinkedHashMap<String, String>()
    private val classes = LinkedHashSet<String>()
    private val styles = StyleBuilder()
    private val children = ArrayList<Any>()

    fun attribute(name: String, value: String?) {
        if (value == null) attributes.remove(name) else attributes[name] = value
    }

    fun addClass(names: String) {
        classes += names.split(' ').filter { it.isNotEmpty() }
    }

    fun style(body: StyleBuilder.() -> Unit) = styles.body()

    operator fun String.unaryPlus() {
        children += escape(this)
    }

    fun <T : HtmlTag> build(tag: T, body: T.() -> Unit): T = tag.also { children += it; it.body() }

    fun render(out: StringBuilder) {
        out.append('<').append(tagName)
        if (classes.isNotEmpty()) out.append(" class=\"").append(escape(classes.joinToString(" "))).append('"')
        if (styles.properties.isNotEmpty()) {
            out.append(" style=\"").append(escape(styles.properties.entries.joinToString(";") { "${it.key}:${it.value}" })).append('"')
        }
        attributes.forEach { (name, value) -> out.append(' ').append(name).append("=\"").append(escape(value)).append('"') }
        out.append('>')
        if (empty) return
        children.forEach { if (it is HtmlTag) it.render(out) else out.append(it) }
        out.append("</").append(tagName).append('>')
    }

    companion object {
        fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

open class HtmlBodyTag(tagName: String, empty: Boolean = false) : HtmlTag(tagName, empty)

class HTML : HtmlTag("html")
class HEAD : HtmlTag("head")
class TITLE : HtmlTag("title")
class SCRIPT : HtmlTag("script")
class LINK : HtmlTag("link", empty = true)
class BODY : HtmlBodyTag("body")
class DIV : HtmlBodyTag("div")
class UL : HtmlBodyTag("ul")
class LI : HtmlBodyTag("li")
class P : HtmlBodyTag("p")
class CODE : HtmlBodyTag("code")
class SPAN : HtmlBodyTag("span")
class BR : HtmlBodyTag("br", empty = true)
class TABLE : HtmlBodyTag("table")
class THEAD : HtmlBodyTag("thead")
class TBODY : HtmlBodyTag("tbody")
class TR : HtmlBodyTag("tr")
class TH : HtmlBodyTag("th")
class TD : HtmlBodyTag("td")

class A : HtmlBodyTag("a") {
    var href: Link? = null
        set(value) = attribute("href", value?.href()).also { field = value }
    var target: String? = null
        set(value) = attribute("target", value).also { field = value }
}

class IMG : HtmlBodyTag("img", empty = true) {
    var src: Link? = null
        set(value) = attribute("src", value?.href()).also { field = value }
    var height: Int? = null
        set(value) = attribute("height", value?.toString()).also { field = value }
}

private fun <T : HtmlTag> T.classed(c: String?) = apply { if (c != null) addClass(c) }

fun HTML.head(body: HEAD.() -> Unit) = build(HEAD(), body)
fun HTML.body(body: BODY.() -> Unit) = build(BODY(), body)
fun HEAD.title(body: TITLE.() -> Unit) = build(TITLE(), body)
fun HEAD.script(src: Link) = build(SCRIPT()) { attribute("src", src.href()) }
fun HEAD.link(href: Link) = build(LINK()) { attribute("rel", "stylesheet"); attribute("href", href.href()) }
fun HtmlBodyTag.div(c: String? = null, body: DIV.() -> Unit = {}) = build(DIV().classed(c), body)
fun HtmlBodyTag.ul(c: String? = null, body: UL.() -> Unit) = build(UL().classed(c), body)
fun UL.li(body: LI.() -> Unit) = build(LI(), body)
fun HtmlBodyTag.p(body: P.() -> Unit) = build(P(), body)
fun HtmlBodyTag.code(body: CODE.() -> Unit) = build(CODE(), body)
fun HtmlBodyTag.span(c: String? = null, body: SPAN.() -> Unit) = build(SPAN().classed(c), body)
fun HtmlBodyTag.a(c: String? = null, body: A.() -> Unit) = build(A().classed(c), body)
fun HtmlBodyTag.img(body: IMG.() -> Unit) = build(IMG(), body)
fun HtmlBodyTag.br() = build(BR()) {}
fun HtmlBodyTag.table(body: TABLE.() -> Unit) = build(TABLE(), body)
fun TABLE.thead(body: THEAD.() -> Unit) = build(THEAD(), body)
fun TABLE.tbody(body: TBODY.() -> Unit) = build(TBODY(), body)
fun HtmlBodyTag.tr(body: TR.() -> Unit) = build(TR(), body)
fun TR.th(body: TH.() -> Unit) = build(TH(), body)
fun TR.td(body: TD.() -> Unit) = build(TD(), body)
