/*
 * Strikethrough text: MarkdownStyledTextBlock wraps the child parts between "~~" markers.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownStrikeTextPart(text: MutableList<MarkdownText> = mutableListOf()) :
    MarkdownStyledTextBlock(text, "~~")
