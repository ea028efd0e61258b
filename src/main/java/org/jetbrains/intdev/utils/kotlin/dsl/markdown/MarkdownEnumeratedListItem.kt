/*
 * Wraps one text block and renders it unchanged; the enclosing list writes the number prefix.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

@JvmInline
value class MarkdownEnumeratedListItem(val block: MarkdownText) : MarkdownConstruct {
    override fun render(appendable: Appendable) = block.render(appendable)
}
