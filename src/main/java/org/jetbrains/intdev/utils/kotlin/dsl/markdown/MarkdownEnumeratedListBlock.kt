/*
 * Renders items as a numbered list, counting from 1 by position, with two newlines after each
 * item.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

@JvmInline
value class MarkdownEnumeratedListBlock(val items: MutableList<MarkdownEnumeratedListItem> = mutableListOf())
    : MarkdownConstruct {
    override fun render(appendable: Appendable) {
        // For example, items "a" and "b" render as "1. a\n\n2. b\n\n", and an empty list writes
        // nothing.
        items.forEachIndexed { ind, value ->
            appendable.append((ind + 1).toString())
                .append(". ")

            value.render(appendable)

            appendable.append("\n\n")
        }
    }
}
