/*
 * Appends its text as written, without any Markdown escaping or styling.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownPlainTextPart(public val text: String) : MarkdownText {
    override fun render(appendable: Appendable) {
        appendable.append(text)
    }
}
