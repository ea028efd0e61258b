/*
 * Renders each item as a "* " bullet, then its text, then two newlines, so items are separated by
 * a blank line; an empty list writes nothing.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

@JvmInline
public value class MarkdownItemizedListBlock(public val items: MutableList<MarkdownItemizedListItem> = mutableListOf()) :
    MarkdownConstruct {
    override fun render(appendable: Appendable) {
        items.forEach {
            appendable.append("* ")
            it.render(appendable)
            appendable.append("\n\n")
        }
    }
}
