/*
 * Renders a list item by delegating to its text; MarkdownItemizedListBlock writes the bullet
 * before it.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

@JvmInline
public value class MarkdownItemizedListItem(public val block: MarkdownText) : MarkdownConstruct {
    override fun render(appendable: Appendable) {
        block.render(appendable)
    }
}
