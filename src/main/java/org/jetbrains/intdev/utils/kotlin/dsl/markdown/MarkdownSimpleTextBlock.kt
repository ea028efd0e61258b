/*
 * Renders its child text parts in list order, one after another, with no separators or surrounding
 * markers.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownSimpleTextBlock(text: MutableList<MarkdownText> = mutableListOf()) :
    MarkdownTextBlock(text) {
    override fun render(appendable: Appendable) {
        text.forEach { it.render(appendable) }
    }
}
