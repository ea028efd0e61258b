/*
 * Bold text: the child parts are wrapped between "**" markers, as in **word**.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public class MarkdownStrongTextPart(text: MutableList<MarkdownText> = mutableListOf()) :
    MarkdownStyledTextBlock(text, "**")
