/*
 * Writes an inline link as [text](url), appending both strings exactly as given, so "Docs" and
 * "a.md" give [Docs](a.md).
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownLinkTextPart(
    public val text: String,
    public val url: String
) : MarkdownText {
    override fun render(appendable: Appendable) {
        appendable
            .append("[")
            .append(text)
            .append("](")
            .append(url)
            .append(")")
    }
}
