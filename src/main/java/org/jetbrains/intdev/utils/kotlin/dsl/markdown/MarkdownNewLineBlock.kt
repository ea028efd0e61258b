/*
 * Appends one newline character, ending the current output line.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownNewLineBlock : MarkdownConstruct {
    override fun render(appendable: Appendable) {
        appendable.append("\n")
    }
}
