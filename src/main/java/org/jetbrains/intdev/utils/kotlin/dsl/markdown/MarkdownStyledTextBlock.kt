/*
 * Writes the marker, each child part in order, then the same marker again, so marker "**" and
 * child "hi" give **hi**.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public open class MarkdownStyledTextBlock(
    text: MutableList<MarkdownText>,
    public val modificator: String
) : MarkdownTextBlock(text) {
    override fun render(appendable: Appendable) {
        appendable.append(modificator)
        text.forEach { it.render(appendable) }
        appendable.append(modificator)
    }
}
