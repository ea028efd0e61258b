/*
 * Base for inline-text containers; inside its scope, +"abc" appends a plain text part to the list.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public abstract class MarkdownTextBlock(public val text: MutableList<MarkdownText> = mutableListOf()) :
    MarkdownText {
    public operator fun String.unaryPlus() {
        text += MarkdownPlainTextPart(this)
    }
}
