/*
 * Enumerates seven token categories, such as keywords, strings and comments.
 */
package com.example.aiapp

enum class Kind { KEYWORD, STRING, LITERAL, COMMENT, METADATA, PUNCTUATION, MARK }
