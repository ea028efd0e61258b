/*
 * Writes one header line: headerLevel '#' characters, a space, the text, then a newline. For
 * example, level 2 with "Intro" gives "## Intro\n".
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

class MarkdownHeaderBlock(
    val text: String,
    val headerLevel: Int
) : MarkdownConstruct {
    override fun render(appendable: Appendable) {
        repeat(headerLevel) {
            appendable.append("#")
        }

        appendable.append(" ")
            .append(text)
            .append("\n")
    }
}
