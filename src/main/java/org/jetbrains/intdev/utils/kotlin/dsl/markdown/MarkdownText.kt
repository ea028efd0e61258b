/*
 * Marks constructs that can sit as inline text inside text blocks and list items.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

public interface MarkdownText : MarkdownConstruct
