/*
 * Holds an ordered list of constructs and renders them one after another, either into a given
 * appendable or into a new string.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

@JvmInline
value class Markdown(val text: MutableList<MarkdownConstruct> = mutableListOf())
    : MarkdownConstruct {
    fun render(): String {
        val builder = StringBuilder()
        render(builder)
        return builder.toString()
    }

    override fun render(appendable: Appendable) {
        text.forEach { it.render(appendable) }
    }

    /**
     * Inside a builder lambda, writing +"text" appends that string as a plain text part.
     */
    operator fun String.unaryPlus() {
        text.add(MarkdownPlainTextPart(this))
    }
}
