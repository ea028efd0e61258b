/*
 * Builder functions that add headers, paragraphs, breaks, styled text, links and lists to a
 * Markdown or text-block receiver. Each nested builder creates its block, runs the lambda on that
 * block, and only then adds the block to its parent. Children are therefore filled in before the
 * parent holds them.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.markdown

/**
 * Returns the live mutable list filled by the lambda, not a copy. To render it, call render on
 * each element in order.
 */
fun md(body: Markdown.() -> Unit): List<MarkdownConstruct> {
    val text = Markdown()
    text.body()

    return text.text
}

fun Markdown.h1(text: String) {
    this.text.add(MarkdownHeaderBlock(text, 1))
}

fun Markdown.h2(text: String) {
    this.text.add(MarkdownHeaderBlock(text, 2))
}

fun Markdown.h3(text: String) {
    this.text.add(MarkdownHeaderBlock(text, 3))
}

fun Markdown.h4(text: String) {
    this.text.add(MarkdownHeaderBlock(text, 4))
}

fun Markdown.h5(text: String) {
    this.text.add(MarkdownHeaderBlock(text, 5))
}

/**
 * A paragraph adds no wrapper block. The body's constructs go straight into this receiver,
 * followed by two newline blocks.
 */
fun Markdown.p(body: Markdown.() -> Unit) {
    this.body()
    text.add(MarkdownNewLineBlock())
    text.add(MarkdownNewLineBlock())
}

fun Markdown.br() {
    text.add(MarkdownNewLineBlock())
}

fun MarkdownTextBlock.italic(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownItalicTextPart()
    block.body()
    text.add(block)
}

fun Markdown.italic(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownItalicTextPart()
    block.body()
    text.add(block)
}

fun MarkdownTextBlock.strong(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownStrongTextPart()
    block.body()
    text.add(block)
}

fun Markdown.strong(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownStrongTextPart()
    block.body()
    text.add(block)
}

fun MarkdownTextBlock.strike(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownStrikeTextPart()
    block.body()
    text.add(block)
}

fun Markdown.strike(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownStrikeTextPart()
    block.body()
    text.add(block)
}

fun Markdown.link(text: String, link: String) {
    this.text.add(MarkdownLinkTextPart(text, link))
}

fun MarkdownTextBlock.link(text: String, link: String) {
    this.text.add(MarkdownLinkTextPart(text, link))
}

fun Markdown.ol(body: MarkdownEnumeratedListBlock.() -> Unit) {
    val block = MarkdownEnumeratedListBlock()
    block.body()
    text.add(block)
}

/**
 * Each item's body fills a fresh text block. No number is stored here, because the list derives
 * each number from the item's position when it renders.
 */
fun MarkdownEnumeratedListBlock.li(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownSimpleTextBlock()
    val liBlock = MarkdownEnumeratedListItem(block)
    block.body()
    items.add(liBlock)
}

fun Markdown.ul(body: MarkdownItemizedListBlock.() -> Unit) {
    val block = MarkdownItemizedListBlock()
    block.body()
    text.add(block)
}

fun MarkdownItemizedListBlock.li(body: MarkdownTextBlock.() -> Unit) {
    val block = MarkdownSimpleTextBlock()
    val liBlock = MarkdownItemizedListItem(block)
    block.body()
    items.add(liBlock)
}
