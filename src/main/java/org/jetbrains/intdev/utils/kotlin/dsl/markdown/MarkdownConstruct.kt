/*
 * Common contract: each construct writes its own Markdown text to the appendable it is given.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

interface MarkdownConstruct {
    fun render(appendable: Appendable)
}
