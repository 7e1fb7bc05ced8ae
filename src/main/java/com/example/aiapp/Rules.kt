package com.example.aiapp

/**
 * Describes how a language's source is scanned for highlighting.
 */
data class Rules(
    val keywords: Set<String>,
    /** Tokens that start a comment running to the end of the line. */
    val lineComments: List<String> = emptyList(),
    val lineCommentsAtWordStart: Boolean = false,
    /** A comment that can span lines and may nest. */
    val blockComment: BlockComment? = null,
    /** Delimiters of strings. */
    val quotes: List<Quote> = emptyList(),
    /** Attributes or annotations; see the scanner for what each shape means. */
    val attributes: Attributes = Attributes.NONE,
    /** Rust raw strings, `r#"..."#` and `br"..."`, where no backslash is an escape. */
    val rawStrings: Boolean = false,
    /** Rust lifetimes: a `'` that is not a character literal is skipped rather than opening a string. */
    val lifetimes: Boolean = false,
)
