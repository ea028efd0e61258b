package org.jetbrains.intdev.utils.kotlin.dsl.markdown

/**
 * Passes "*" to MarkdownStyledTextBlock as the marker for italic text.
 */
class MarkdownItalicTextPart(text: List<MarkdownText> = mutableListOf())
    : MarkdownStyledTextBlock(text, "*")
