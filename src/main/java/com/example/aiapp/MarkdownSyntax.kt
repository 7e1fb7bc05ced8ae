package com.example.aiapp

// Characters that end a bare URL, and punctuation trimmed from its end.
internal const val URL_STOPS = "<>\"'`|"
internal const val URL_TRAILING = ".,:;!?"

// Characters that can make up a thematic break or a setext underline.
internal const val RULE_MARKERS = "-*_="

internal const val EMPHASIS = "*_~"

internal const val BULLETS = "-*+"

/**
 * `_` counts as a word character, so `snake_case` names don't open emphasis.
 */
internal fun isWord(character: Char) = character.isLetterOrDigit() || character == '_'

fun scanMarkdown(code: String): List<Span> = MarkdownScanner(code).run()
