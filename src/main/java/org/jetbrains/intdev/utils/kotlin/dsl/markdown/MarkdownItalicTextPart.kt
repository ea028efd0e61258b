/*
 * Italic variant that passes its child texts and the "*" marker to the shared styled-block base.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

class MarkdownItalicTextPart(text: MutableList<MarkdownText> = mutableListOf())
    : MarkdownStyledTextBlock(text, "*")
